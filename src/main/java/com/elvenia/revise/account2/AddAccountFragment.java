/*
 * Shows a form for creating a child account under the signed-in member, checks its fields as they
 * change, and sends them to ChildAccountApi.addChild. onCreateView must run first. It builds the
 * loading and confirmation dialogs, loads the country list and calls bindViews, which stores the
 * widgets, attaches text watchers and click listeners, and applies fonts. Each edit runs
 * validateForm(false) to enable or disable the save button. Pressing save runs validateForm(true),
 * then a confirmation dialog, then submitAddChild, whose reply goes to handleAddChildResponse.
 * That handler goes back on success, refreshes the session and resubmits on a token error, and
 * otherwise shows a toast.
 */
package com.elvenia.revise.account2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.api.ChildAccountApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.errors.ResponseObject;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.callback.StringCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.model.MemberStatus;
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * The widget fields stay null until bindViews assigns them, so any method here that reads one
 * before onCreateView has run throws UninitializedPropertyAccessException through the Intrinsics
 * checks.
 */
public final class AddAccountFragment
    extends BaseFragment {
   private EditText textPassword;
   private ImageView btnPasswordCheck;
   private TextView lblConfirmPassword;
   private RelativeLayout layoutConfirmPassword;
   private EditText textConfirmPassword;
   private ImageView btnConfirmPasswordCheck;
   private Button btnSave;
   private LoadingDialog customProgressDialog;
   private ConfirmDialog confirmationDialog;
   /**
    * Row last picked in the country dialog; it indexes countryBank because the dialog's rows are
    * built in that list's order.
    */
   private int selectedCountryIndex;
   /**
    * Result of the latest validateForm run; on the silent path validateForm copies it into the
    * save button's enabled state.
    */
   private boolean isFormValid;
   private HashMap viewCache;
   /**
    * Session taken from MainActivity in onCreateView; it supplies the uid and access token for
    * addChild and the active membership whose licence count is compared with childCount.
    */
   private AuthSession member;
   /**
    * Number of existing children, read from the "bundle_childcount" argument and compared with the
    * licence count in onSaveClicked.
    */
   private int childCount;
   private ImageView btnBack;
   private TextView lblHeader;
   private TextView lblAvatar;
   private LinearLayout layoutAvatarHolder;
   private FrameLayout layoutAvatar0;
   private FrameLayout layoutAvatar1;
   private FrameLayout layoutAvatar2;
   private FrameLayout layoutAvatar3;
   private TextView lblName;
   private EditText textName;
   private LinearLayout layoutMobileLabel;
   private TextView lblMobile;
   private LinearLayout layoutMobile;
   private TextView btnCountryCode;
   private EditText textMobile;
   private LinearLayout layoutGrade;
   private TextView lblGrade;
   private TextView textGrade;
   private TextView lblPassword;
   private TextView lblPasswordInfo;
   private RelativeLayout layoutPassword;
   /**
    * Countries from Country.loadCountries; it starts empty, so the picker would list no rows if
    * opened before loading.
    */
   private ArrayList<Country> countryBank;
   /**
    * Position of the highlighted avatar, sent with addChild; -1 means none yet, so the first
    * selectAvatar(0) is not skipped as a repeat of the current choice.
    */
   private int selectedAvatarIndex;

   /**
    * Runs before any view exists, so only the plain fields get starting values here and the
    * widgets wait for bindViews.
    */
   public AddAccountFragment() {
      // date patterns are built here; the results are not kept
      DateTimeFormat.forPattern("dd/MM/yyyy");
      DateTimeFormat.forPattern("dd/MM/yyyy'/'hh:mm:ss.sss");
      this.countryBank = new ArrayList<>();
      this.selectedAvatarIndex = -1;
   }

   /**
    * Flips the confirm field between masked and plain text. It compares the current transformation
    * with the shared PasswordTransformationMethod instance, removes it on a match so the
    * characters show, and sets it otherwise. Bound to btnConfirmPasswordCheck in bindViews; the
    * main password field has its own toggle.
    */
   private final void toggleConfirmPasswordMask() {
      EditText field = this.textConfirmPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
      }

      if(Intrinsics.areEqual(field.getTransformationMethod(), PasswordTransformationMethod.getInstance())) {
         field = this.textConfirmPassword;
         if(field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
         }

         // A null transformation shows the characters exactly as typed.
         field.setTransformationMethod(null);
      } else {
         field = this.textConfirmPassword;
         if(field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
         }

         field.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }

   }

   /**
    * Same toggle as toggleConfirmPasswordMask, applied to textPassword and bound to
    * btnPasswordCheck, so the two fields are masked independently.
    */
   private final void togglePasswordMask() {
      EditText field = this.textPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textPassword");
      }

      // Any transformation other than the shared password one, including none, counts as unmasked,
      // so the else branch masks the field again.
      if(Intrinsics.areEqual(field.getTransformationMethod(), PasswordTransformationMethod.getInstance())) {
         field = this.textPassword;
         if(field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textPassword");
         }

         field.setTransformationMethod(null);
      } else {
         field = this.textPassword;
         if(field == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textPassword");
         }

         field.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }

   }

   /**
    * Highlights one of the four avatar frames with the blue circle, clears the other three to
    * transparent, then records the position for submitAddChild. A click on the avatar already
    * highlighted does nothing. A position outside 0 to 3 matches no case, so the backgrounds stay
    * as they were while selectedAvatarIndex still takes the new value. Needs bindViews to have
    * run, or the first frame read throws.
    */
   public final void selectAvatar(int position) {
      if(this.selectedAvatarIndex != position) {
         FrameLayout layout;
         // Each case sets all four frames, so only one stays highlighted whatever was chosen
         // before; e.g. moving from 2 to 0 paints frame 0 blue and clears frame 2.
         switch(position) {
         case 0:
            layout = this.layoutAvatar0;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar0");
            }

            layout.setBackgroundResource(R.drawable.circle_asset_blue);
            layout = this.layoutAvatar1;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar1");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar2;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar2");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar3;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar3");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            break;
         case 1:
            layout = this.layoutAvatar0;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar0");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar1;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar1");
            }

            layout.setBackgroundResource(R.drawable.circle_asset_blue);
            layout = this.layoutAvatar2;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar2");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar3;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar3");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            break;
         case 2:
            layout = this.layoutAvatar0;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar0");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar1;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar1");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar2;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar2");
            }

            layout.setBackgroundResource(R.drawable.circle_asset_blue);
            layout = this.layoutAvatar3;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar3");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            break;
         case 3:
            layout = this.layoutAvatar0;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar0");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar1;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar1");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar2;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar2");
            }

            layout.setBackgroundResource(android.R.color.transparent);
            layout = this.layoutAvatar3;
            if(layout == null) {
               Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar3");
            }

            layout.setBackgroundResource(R.drawable.circle_asset_blue);
         }

         // Stored after painting, so the guard above always compares against the frame now shown.
         this.selectedAvatarIndex = position;
      }

   }

   /**
    * Loads three weights of the Montserrat font from the app assets and applies them: bold on the
    * header and save button, semi-bold on the field labels, regular on the input fields and the
    * two picker texts. Each call reads the asset files again. Needs a context and bound views;
    * bindViews calls it as its last step.
    */
   public final void applyTypefaces() {
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
      TextView label = this.lblHeader;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblHeader");
      }

      label.setTypeface(boldFont);
      Button button = this.btnSave;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnSave");
      }

      button.setTypeface(boldFont);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      Typeface semiBoldFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");
      label = this.lblAvatar;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblAvatar");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblName;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblName");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblMobile;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblMobile");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblGrade;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblGrade");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblPassword;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblPassword");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblPasswordInfo;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblPasswordInfo");
      }

      label.setTypeface(semiBoldFont);
      label = this.lblConfirmPassword;
      if(label == null) {
         Intrinsics.throwUninitializedPropertyAccessException("lblConfirmPassword");
      }

      label.setTypeface(semiBoldFont);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
      EditText field = this.textName;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textName");
      }

      field.setTypeface(regularFont);
      TextView textView = this.btnCountryCode;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
      }

      textView.setTypeface(regularFont);
      field = this.textMobile;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textMobile");
      }

      field.setTypeface(regularFont);
      textView = this.textGrade;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textGrade");
      }

      textView.setTypeface(regularFont);
      field = this.textPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textPassword");
      }

      field.setTypeface(regularFont);
      field = this.textConfirmPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
      }

      field.setTypeface(regularFont);
   }

   /**
    * Runs validateForm with toasts, and only when the form passes asks for confirmation before
    * submitAddChild. Both branches attach the same action and differ only in the message, which
    * warns about the limit once childCount has reached the active membership's licence count.
    */
   public final void onSaveClicked() {
      if(this.validateForm(true)) {
         int count = this.childCount;
         AuthSession session = this.member;
         if(session == null) {
            Intrinsics.throwUninitializedPropertyAccessException("member");
         }

         // The active membership must be present, or throwNpe fires; a member without one cannot
         // get past this point.
         MemberStatus status = session.getUserProfile().getActiveMembership();
         if(status == null) {
            Intrinsics.throwNpe();
         }

         int licenceCount = status.getNumberOfLicence();
         ConfirmDialog dialog = this.confirmationDialog;
         Dialog shownDialog;
         // Example: 3 children and 3 licences gives 3 >= 3, so the limit message is used; 2
         // children with 3 licences gives the plain add-child message.
         if(count >= licenceCount) {
            if(dialog == null) {
               Intrinsics.throwUninitializedPropertyAccessException("confirmationDialog");
            }

            String title = this.getString(R.string.addchild_caps);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.addchild_caps)");
            String message = this.getString(R.string.msg_addchild_limit);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.msg_addchild_limit)");
            // The DoneCallback passed here is the only route from this method to submitAddChild;
            // the request is not sent until the dialog runs it.
            dialog.setMessages(title, message, new DoneCallback() {
               @Override
               public Void onDone() {
                  AddAccountFragment.this.submitAddChild();
                  return null;
               }
            }, this.getString(R.string.yes), this.getString(R.string.no));
            shownDialog = this.confirmationDialog;
            if(shownDialog == null) {
               Intrinsics.throwUninitializedPropertyAccessException("confirmationDialog");
            }
         } else {
            if(dialog == null) {
               Intrinsics.throwUninitializedPropertyAccessException("confirmationDialog");
            }

            String title = this.getString(R.string.addchild_caps);
            Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.addchild_caps)");
            String message = this.getString(R.string.msg_addchild);
            Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.msg_addchild)");
            dialog.setMessages(title, message, new DoneCallback() {
               @Override
               public Void onDone() {
                  AddAccountFragment.this.submitAddChild();
                  return null;
               }
            }, this.getString(R.string.yes), this.getString(R.string.no));
            shownDialog = this.confirmationDialog;
            if(shownDialog == null) {
               Intrinsics.throwUninitializedPropertyAccessException("confirmationDialog");
            }
         }

         // Shown once, after whichever branch set its title, message and button labels.
         shownDialog.show();
      }

   }

   /**
    * Reads the current form fields, builds the mobile string and grade index, shows the loading
    * dialog and calls ChildAccountApi.addChild with the member's uid and access token. The reply
    * arrives in handleAddChildResponse, which dismisses the dialog. Because the widgets are read
    * on every call, a resubmit after a session refresh sends whatever the fields hold at that
    * time.
    */
   public final void submitAddChild() {
      EditText passwordField = this.textPassword;
      if(passwordField == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textPassword");
      }

      // The password is taken as typed, with no trimming, matching what validateForm compared.
      String password = passwordField.getText().toString();
      EditText nameField = this.textName;
      if(nameField == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textName");
      }

      String name = nameField.getText().toString();
      TextView countryCodeView = this.btnCountryCode;
      if(countryCodeView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
      }

      CharSequence countryCode = countryCodeView.getText();
      Intrinsics.checkExpressionValueIsNotNull(countryCode, "this.btnCountryCode.text");
      String mobile;
      // Mobile format is the picked calling code, one space, then the number; e.g. code "+1" and
      // number "12345" give "+1 12345".
      if(countryCode.length() > 0) {
         StringBuilder builder = new StringBuilder();
         TextView codeView = this.btnCountryCode;
         if(codeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
         }

         builder.append(codeView.getText().toString());
         builder.append(" ");
         EditText mobileField = this.textMobile;
         if(mobileField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textMobile");
         }

         mobile = builder.append(mobileField.getText().toString()).toString();
      } else {
         EditText mobileField = this.textMobile;
         if(mobileField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textMobile");
         }

         CharSequence mobileText = mobileField.getText();
         Intrinsics.checkExpressionValueIsNotNull(mobileText, "textMobile.text");
         // An empty number with no code stays empty instead of becoming a bare prefix.
         if(mobileText.length() == 0) {
            mobile = "";
         } else {
            // no country code chosen: fall back to the default prefix
            StringBuilder builder = new StringBuilder();
            builder.append("+65 ");
            mobileField = this.textMobile;
            if(mobileField == null) {
               Intrinsics.throwUninitializedPropertyAccessException("textMobile");
            }

            mobile = builder.append(mobileField.getText().toString()).toString();
         }
      }

      TextView gradeView = this.textGrade;
      if(gradeView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textGrade");
      }

      String grade = gradeView.getText().toString();
      // gradeIndex is the position of the displayed grade text in MainActivity's grades array,
      // tested from 0 up to 10; e.g. picking grades[3] in showGradePicker gives 3. Later entries
      // are read only when earlier ones differ, and a grades array shorter than 11 entries throws
      // if the text matches none of the entries before the missing ones.
      int gradeIndex;
      if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[0])) {
         gradeIndex = 0;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[1])) {
         gradeIndex = 1;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[2])) {
         gradeIndex = 2;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[3])) {
         gradeIndex = 3;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[4])) {
         gradeIndex = 4;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[5])) {
         gradeIndex = 5;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[6])) {
         gradeIndex = 6;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[7])) {
         gradeIndex = 7;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[8])) {
         gradeIndex = 8;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[9])) {
         gradeIndex = 9;
      } else if(Intrinsics.areEqual(grade, MainActivity.Companion.getGrades()[10])) {
         gradeIndex = 10;
      } else {
         // unknown grades fall back to index 5
         gradeIndex = 5;
      }

      Dialog progressDialog = this.customProgressDialog;
      if(progressDialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
      }

      // Shown before the request; handleAddChildResponse dismisses it as its first step.
      progressDialog.show();
      ChildAccountApi.Companion api = ChildAccountApi.INSTANCE;
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      AuthSession session = this.member;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("member");
      }

      String uid = session.getUid();
      session = this.member;
      if(session == null) {
         Intrinsics.throwUninitializedPropertyAccessException("member");
      }

      // Besides the session values, the request carries the mobile string, the raw password, the
      // name, the grade index and the avatar position last passed to selectAvatar.
      api.addChild(context, uid, session.getAccessToken(), mobile, password, name, gradeIndex, this.selectedAvatarIndex, new DataCallback() {
         @Override
         public Void onData(ApiRequest request) {
            Intrinsics.checkParameterIsNotNull(request, "request");
            AddAccountFragment.this.handleAddChildResponse(request);
            return null;
         }
      });
   }

   /**
    * Handles the addChild reply. It first dismisses the loading dialog, then goes back, retries,
    * or shows a single toast. Response code 200 closes this screen through the activity's
    * onBackPressed. Any Throwable raised here is rethrown unchanged through sneakyThrow.
    */
   public final void handleAddChildResponse(ApiRequest request) {
      try {
         Intrinsics.checkParameterIsNotNull(request, "request");
         Dialog progressDialog = this.customProgressDialog;
         if(progressDialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
         }

         progressDialog.dismiss();
         Context context;
         String message;
         // A null response skips all error parsing and lands on the unexpected-error toast at the
         // end.
         if(request.getResponse() != null) {
            ResponseObject response = request.getResponse();
            if(response == null) {
               Intrinsics.throwNpe();
            }

            // Only code 200 counts as success; any other code, such as 201, is read as an error
            // body.
            if(response.getResponseCode() == 200) {
               MainActivity activity = BaseFragment.companion.getActivity();
               if(activity == null) {
                  Intrinsics.throwNpe();
               }

               activity.onBackPressed();
               return;
            }

            ErrorResponse.ErrorResponseParser parser = ErrorResponse.Companion;
            ResponseObject errorResponse = request.getResponse();
            if(errorResponse == null) {
               Intrinsics.throwNpe();
            }

            JSONObject result = errorResponse.getJsonResult();

            // A failure response with no "error" object, as from a failing server, reads as an
            // empty error and so ends in the unexpected-error toast.
            JSONObject errorObject = parser.errorOf(result);
            Intrinsics.checkExpressionValueIsNotNull(errorObject, "request.responseObject!!\u2026!!.getJSONObject(\"error\")");
            // The parsed error code string picks the outcome; "access-token-invalid" and
            // "access-token-expired" are handled the same way.
            ErrorResponse error = parser.parse(errorObject);
            if(Intrinsics.areEqual(error.getErrorCode(), "access-token-invalid") || Intrinsics.areEqual(error.getErrorCode(), "access-token-expired")) {
               MainActivity activity = BaseFragment.companion.getActivity();
               if(activity == null) {
                  Intrinsics.throwNpe();
               }

               // The retry re-runs submitAddChild, which reads the form and this.member again and
               // shows the loading dialog anew; the return skips the toast below.
               activity.refreshSession(new DoneCallback() {
                  @Override
                  public Void onDone() {
                     AddAccountFragment.this.submitAddChild();
                     return null;
                  }
               });
               return;
            }

            // Two error codes have their own message and any other code gets the unexpected-error
            // text; "email-already-exists" is shown with the mobile-already-exists string.
            if(Intrinsics.areEqual(error.getErrorCode(), "family-account-full")) {
               context = this.getContext();
               message = this.getString(R.string.error_familygroupfull);
            } else if(!Intrinsics.areEqual(error.getErrorCode(), "email-already-exists")) {
               context = this.getContext();
               message = this.getString(R.string.error_unexpected);
            } else {
               context = this.getContext();
               message = this.getString(R.string.error_mobilealrdyexists);
            }
         } else {
            context = this.getContext();
            message = this.getString(R.string.error_unexpected);
         }

         // Reached by every path that did not return above, so a request that neither succeeds nor
         // retries shows exactly one toast.
         Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      } catch(Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Checks the form in a fixed order and stops at the first failure. Mobile, password, name and
    * grade must all be non-empty. Then the password must be longer than 6 characters and pass
    * PasswordValidator, and finally it must equal the confirmation. With toast true, the save
    * path, it shows one toast for the failing rule. With toast false, from the text watchers and
    * the grade picker, it stays silent and sets the save button's enabled state instead. The
    * result is stored in isFormValid and returned.
    */
   public final boolean validateForm(boolean toast) {
      EditText mobileField = this.textMobile;
      if(mobileField == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textMobile");
      }

      CharSequence mobileText = mobileField.getText();
      Intrinsics.checkExpressionValueIsNotNull(mobileText, "textMobile.text");
      // The labeled blocks route the outcome: break valid skips the false assignment, break
      // invalid skips only the required-fields toast, and falling out of the nested ifs shows that
      // toast before the assignment.
      valid: {
         invalid: {
            if(mobileText.length() > 0) {
               EditText passwordField = this.textPassword;
               if(passwordField == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("textPassword");
               }

               CharSequence passwordText = passwordField.getText();
               Intrinsics.checkExpressionValueIsNotNull(passwordText, "textPassword.text");
               if(passwordText.length() > 0) {
                  EditText nameField = this.textName;
                  if(nameField == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("textName");
                  }

                  CharSequence nameText = nameField.getText();
                  Intrinsics.checkExpressionValueIsNotNull(nameText, "textName.text");
                  if(nameText.length() > 0) {
                     TextView gradeView = this.textGrade;
                     if(gradeView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("textGrade");
                     }

                     CharSequence gradeText = gradeView.getText();
                     Intrinsics.checkExpressionValueIsNotNull(gradeText, "textGrade.text");
                     if(gradeText.length() > 0) {
                        passwordField = this.textPassword;
                        if(passwordField == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                        }

                        // Length must be at least 7; e.g. "abc1234" (7 characters) goes on to the
                        // validator, while "abc123" (6) drops straight to the wrong-chars message.
                        if(passwordField.getText().toString().length() > 6) {
                           PasswordValidator validator = PasswordValidator.INSTANCE;
                           passwordField = this.textPassword;
                           if(passwordField == null) {
                              Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                           }

                           // A password that passes the length test but fails the validator falls
                           // through to the same wrong-chars message below.
                           if(validator.isValidPassword(passwordField.getText().toString())) {
                              passwordField = this.textPassword;
                              if(passwordField == null) {
                                 Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                              }

                              String password = passwordField.getText().toString();
                              EditText confirmField = this.textConfirmPassword;
                              if(confirmField == null) {
                                 Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
                              }

                              // Compared as exact strings, so a trailing space in either field
                              // counts as a mismatch.
                              if(!Intrinsics.areEqual(password, confirmField.getText().toString())) {
                                 if(toast) {
                                    Toast.makeText(this.getContext(), this.getString(R.string.error_passwordmismatch), Toast.LENGTH_LONG).show();
                                 }

                                 break invalid;
                              }

                              this.isFormValid = true;
                              break valid;
                           }
                        }

                        if(toast) {
                           Toast.makeText(this.getContext(), this.getString(R.string.error_passwordwrongchars), Toast.LENGTH_LONG).show();
                        }

                        break invalid;
                     }
                  }
               }
            }

            if(toast) {
               Toast.makeText(this.getContext(), this.getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
            }
         }

         // Reached by every failing path: the required-fields one and both password ones.
         this.isFormValid = false;
      }

      // Only the silent path touches the button, so a failed save attempt leaves its enabled state
      // as the watchers last set it.
      if(!toast) {
         Button button = this.btnSave;
         if(button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSave");
         }

         button.setEnabled(this.isFormValid);
      }

      return this.isFormValid;
   }

   /**
    * Looks up each widget in the inflated layout, stores it in its field and attaches behaviour.
    * Click listeners go on the back button, the avatar frames, the country and grade pickers, the
    * mask toggles and the save button. The name, mobile, password and confirm fields get watchers
    * that re-run validateForm(false) after each edit. Must be given the view inflated from
    * fragment_addaccount, since every lookup is cast to a fixed widget type.
    */
   public final void bindViews(View view) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      View found = view.findViewById(R.id.btnBack);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnBack)");
      this.btnBack = (ImageView)found;
      ImageView imageView = this.btnBack;
      if(imageView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnBack");
      }

      // The back button uses the shared BackButtonListener, which acts through MainActivity's
      // instance rather than this fragment.
      imageView.setOnClickListener(BackButtonListener.instance);
      found = view.findViewById(R.id.lblHeader);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblHeader)");
      this.lblHeader = (TextView)found;
      found = view.findViewById(R.id.lblAvatar);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblAvatar)");
      this.lblAvatar = (TextView)found;
      found = view.findViewById(R.id.layoutAvatarHolder);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutAvatarHolder)");
      this.layoutAvatarHolder = (LinearLayout)found;
      found = view.findViewById(R.id.layoutAvatar0);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutAvatar0)");
      this.layoutAvatar0 = (FrameLayout)found;
      FrameLayout avatarLayout = this.layoutAvatar0;
      if(avatarLayout == null) {
         Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar0");
      }

      // Each frame passes its own fixed position, matching the cases in selectAvatar.
      avatarLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.selectAvatar(0);
         }
      });
      found = view.findViewById(R.id.layoutAvatar1);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutAvatar1)");
      this.layoutAvatar1 = (FrameLayout)found;
      avatarLayout = this.layoutAvatar1;
      if(avatarLayout == null) {
         Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar1");
      }

      avatarLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.selectAvatar(1);
         }
      });
      found = view.findViewById(R.id.layoutAvatar2);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutAvatar2)");
      this.layoutAvatar2 = (FrameLayout)found;
      avatarLayout = this.layoutAvatar2;
      if(avatarLayout == null) {
         Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar2");
      }

      avatarLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.selectAvatar(2);
         }
      });
      found = view.findViewById(R.id.layoutAvatar3);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutAvatar3)");
      this.layoutAvatar3 = (FrameLayout)found;
      avatarLayout = this.layoutAvatar3;
      if(avatarLayout == null) {
         Intrinsics.throwUninitializedPropertyAccessException("layoutAvatar3");
      }

      avatarLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.selectAvatar(3);
         }
      });
      found = view.findViewById(R.id.lblName);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblName)");
      this.lblName = (TextView)found;
      found = view.findViewById(R.id.textName);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.textName)");
      this.textName = (EditText)found;
      EditText field = this.textName;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textName");
      }

      // afterTextChanged is used so validation sees the finished text; the other two callbacks are
      // left empty.
      field.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            AddAccountFragment.this.validateForm(false);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      found = view.findViewById(R.id.layoutMobileLabel);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutMobileLabel)");
      this.layoutMobileLabel = (LinearLayout)found;
      found = view.findViewById(R.id.lblMobile);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblMobile)");
      this.lblMobile = (TextView)found;
      found = view.findViewById(R.id.layoutMobile);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutMobile)");
      this.layoutMobile = (LinearLayout)found;
      found = view.findViewById(R.id.btnCountryCode);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnCountryCode)");
      this.btnCountryCode = (TextView)found;
      TextView textView = this.btnCountryCode;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
      }

      // The country code is a tap target, not an input, so it has no watcher; its text changes
      // only through showCountryPicker.
      textView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.showCountryPicker();
         }
      });
      found = view.findViewById(R.id.textMobile);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.textMobile)");
      this.textMobile = (EditText)found;
      field = this.textMobile;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textMobile");
      }

      field.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            AddAccountFragment.this.validateForm(false);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      found = view.findViewById(R.id.layoutGrade);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutGrade)");
      this.layoutGrade = (LinearLayout)found;
      found = view.findViewById(R.id.lblGrade);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblGrade)");
      this.lblGrade = (TextView)found;
      found = view.findViewById(R.id.textGrade);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.textGrade)");
      this.textGrade = (TextView)found;
      textView = this.textGrade;
      if(textView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textGrade");
      }

      // The grade field has no watcher either; showGradePicker calls validateForm itself after
      // setting the text.
      textView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.showGradePicker();
         }
      });
      found = view.findViewById(R.id.lblPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblPassword)");
      this.lblPassword = (TextView)found;
      found = view.findViewById(R.id.lblPasswordInfo);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblPasswordInfo)");
      this.lblPasswordInfo = (TextView)found;
      found = view.findViewById(R.id.layoutPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutPassword)");
      this.layoutPassword = (RelativeLayout)found;
      found = view.findViewById(R.id.textPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.textPassword)");
      this.textPassword = (EditText)found;
      field = this.textPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textPassword");
      }

      field.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            AddAccountFragment.this.validateForm(false);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      found = view.findViewById(R.id.btnPasscheck);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnPasscheck)");
      this.btnPasswordCheck = (ImageView)found;
      imageView = this.btnPasswordCheck;
      if(imageView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnPasscheck");
      }

      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.togglePasswordMask();
         }
      });
      found = view.findViewById(R.id.lblConfirmPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblConfirmPassword)");
      this.lblConfirmPassword = (TextView)found;
      found = view.findViewById(R.id.layoutConfirmPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.layoutConfirmPassword)");
      this.layoutConfirmPassword = (RelativeLayout)found;
      found = view.findViewById(R.id.textConfirmPassword);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.textConfirmPassword)");
      this.textConfirmPassword = (EditText)found;
      field = this.textConfirmPassword;
      if(field == null) {
         Intrinsics.throwUninitializedPropertyAccessException("textConfirmPassword");
      }

      field.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            AddAccountFragment.this.validateForm(false);
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      found = view.findViewById(R.id.btnConfirmPassCheck);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnConfirmPassCheck)");
      this.btnConfirmPasswordCheck = (ImageView)found;
      imageView = this.btnConfirmPasswordCheck;
      if(imageView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnConfirmPasscheck");
      }

      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.toggleConfirmPasswordMask();
         }
      });
      found = view.findViewById(R.id.btnSave);
      Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnSave)");
      this.btnSave = (Button)found;
      Button button = this.btnSave;
      if(button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnSave");
      }

      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            AddAccountFragment.this.onSaveClicked();
         }
      });
      this.applyTypefaces();
   }

   /**
    * Inflates the form and prepares it in order. It reads childCount from the arguments, which
    * must be present, takes the member from MainActivity, and creates the loading and confirmation
    * dialogs. Then it loads countries while the loading dialog is up, binds the views and
    * highlights avatar 0. The dialogs and countryBank are set before bindViews attaches any
    * listener that needs them.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkParameterIsNotNull(inflater, "inflater");
      View view = inflater.inflate(R.layout.fragment_addaccount, container, false);
      // The base class's return value is ignored; this method returns its own inflated layout.
      super.onCreateView(inflater, container, savedInstanceState);
      Bundle arguments = this.getArguments();
      if(arguments == null) {
         Intrinsics.throwNpe();
      }

      // A missing key gives 0, so the licence check in onSaveClicked then compares the licence
      // count against zero children.
      this.childCount = arguments.getInt("bundle_childcount", 0);
      this.member = MainActivity.Companion.getMember();
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      context.getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      String waitMessage = this.getString(R.string.msg_plswait);
      Intrinsics.checkExpressionValueIsNotNull(waitMessage, "getString(R.string.msg_plswait)");
      this.customProgressDialog = new LoadingDialog(context, waitMessage);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      this.confirmationDialog = new ConfirmDialog(context);
      Dialog progressDialog = this.customProgressDialog;
      if(progressDialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
      }

      // Covers the country load and view binding, which run in this method; it is dismissed again
      // before the view is returned.
      progressDialog.show();
      Country.CountryParser parser = Country.Companion;
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      // loadCountries returns the list directly, replacing the empty starting list before any
      // picker can be opened.
      this.countryBank = parser.loadCountries(context);
      Intrinsics.checkExpressionValueIsNotNull(view, "view");
      this.bindViews(view);
      // Must follow bindViews, since selectAvatar reads the avatar frames; with
      // selectedAvatarIndex at -1 this call is not skipped.
      this.selectAvatar(0);
      this.applyTypefaces();
      progressDialog = this.customProgressDialog;
      if(progressDialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
      }

      progressDialog.dismiss();
      return view;
   }

   /**
    * Clears viewCache through refresh after the base class tears down the view.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.refresh();
   }

   /**
    * Empties viewCache if it exists. Nothing in this class ever assigns it.
    */
   @Override
   public void refresh() {
      HashMap map = this.viewCache;
      if(map != null) {
         map.clear();
      }

   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Opens a searchable list with one row per country, each built as "name, calling code" in
    * countryBank order, so the row index handed back maps straight to countryBank. Picking a row
    * stores that index and puts only the calling code into btnCountryCode, where submitAddChild
    * places it before the number. An empty countryBank gives an empty list.
    */
   public final void showCountryPicker() {
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      SearchableListDialog listDialog = new SearchableListDialog(context);
      ArrayList<String> countries = new ArrayList<>();
      int size = this.countryBank.size();

      for(int i = 0; i < size; ++i) {
         Country country = this.countryBank.get(i);
         Intrinsics.checkExpressionValueIsNotNull(country, "countryBank[i]");
         countries.add(country.getName() + ", " + country.getCountryCallingCode());
      }

      // The title stays at the dialog's default
      listDialog.showList(countries, new IndexCallback() {
         @Override
         public Void onIndex(int index) {
            AddAccountFragment.this.selectedCountryIndex = index;
            TextView codeView = AddAccountFragment.this.btnCountryCode;
            if(codeView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
            }

            // Form validity is not re-checked here, since validateForm never looks at the calling
            // code.
            codeView.setText(AddAccountFragment.this.countryBank.get(index).getCountryCallingCode());
            return null;
         }
      });
   }

   /**
    * Offers four grades, entries 2 to 5 of MainActivity's grades array, in a searchable list
    * titled from grade_caps. The picked string goes into textGrade, and submitAddChild later maps
    * it back to its index by text comparison; e.g. picking the first row stores grades[2] and
    * yields gradeIndex 2.
    */
   public final void showGradePicker() {
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
      SearchableListDialog listDialog = new SearchableListDialog(context);
      ArrayList<String> grades = new ArrayList<>();

      // Bounds of 2 inclusive and 6 exclusive give exactly four rows.
      for(int i = 2; i < 6; ++i) {
         grades.add(MainActivity.Companion.getGrades()[i]);
      }

      StringCallback listener = new StringCallback() {
         @Override
         public Void onString(String value) {
            Intrinsics.checkParameterIsNotNull(value, "value");
            TextView gradeView = AddAccountFragment.this.textGrade;
            if(gradeView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("textGrade");
            }

            gradeView.setText(value);
            // Text set in code on this TextView fires no watcher, so validation is run here to
            // update the save button.
            AddAccountFragment.this.validateForm(false);
            return null;
         }
      };
      String title = this.getString(R.string.grade_caps);
      Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.grade_caps)");
      listDialog.showStringList(grades, listener, title);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to T throws the original object; the declared RuntimeException return
      // type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
