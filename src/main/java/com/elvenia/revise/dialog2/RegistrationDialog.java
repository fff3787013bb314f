/*
 * Shows a full-screen sign-up form, checks its fields on the device, sends them through
 * UserApi.register and, on a 200 reply, builds an AuthSession and passes the profile and typed
 * password to the DetailCallback given to the constructor. The constructor must load the countries
 * and the grades before initViews runs, because initViews reads the first country and wires every
 * view field that applyTypefaces later uses. Click listeners lead to two SearchableListDialog
 * pickers, the password visibility toggles, the terms WebViewDialog and submitRegistration. The
 * pickers write into countryCodeButton and gradeInput, whose text submitRegistration later reads,
 * and the shared progressDialog is shown before the request and closed in handleRegisterResponse.
 */
package com.elvenia.revise.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DetailCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.callback.StringCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popup form for users to register.
 * @property countryCodes An array of all the available country calling codes by country.
 * @property selectedCountryIndex The index of the user's selected country from the country calling codes picker.
 * @property userInfo An AuthSession object including the user's authentication and other profile details.
 * @property registrationService The DetailCallback service used to invoke processes after the user submits registration details.
 */
public final class RegistrationDialog extends Dialog {
  /**
   * Filled by Country.loadCountries in the constructor; showCountryCodePicker lists entries in
   * this order, so a picked position indexes straight back into this list.
   */
  private ArrayList<Country> countryCodes;
  /**
   * Set to 0 in initViews and updated by the country picker; submitRegistration reads the button's
   * text, not this index.
   */
  private int selectedCountryIndex;
  /**
   * Stays null until a 200 reply arrives; signIn reads it, so it must only run after
   * handleRegisterResponse has assigned it.
   */
  private AuthSession userInfo;
  /**
   * May be null, in which case signIn does nothing and the dialog stays open after a successful
   * registration.
   */
  private final DetailCallback registrationService;

  public TextView headerLabel;
  public TextView nameLabel;
  public TextView emailLabel;
  public TextView mobileLabel;
  public TextView mobileOptionalLabel;
  public TextView gradeLabel;
  public TextView passwordLabel;
  public TextView passwordInfoLabel;
  public TextView confirmPasswordLabel;
  public TextView countryCodeButton;
  public EditText nameInput;
  public EditText emailInput;
  public EditText mobileInput;
  public TextView gradeInput;
  public ImageView passwordCheckButton;
  public ImageView confirmPasswordCheckButton;
  public LinearLayout termsLayout;
  public CheckBox termsCheckBox;
  public TextView termsLabel;
  public EditText passwordInput;
  public EditText confirmPasswordInput;
  public TextView registerButton;
  public ImageView backButton;
  private WebViewDialog termsDialog;
  /**
   * Loaded from the grades string array; submitRegistration compares the grade text with entries 0
   * to 10 in turn, so text matching none of them reads all eleven entries.
   */
  public String[]grades;

  /**
   * Built once with the registering message and reused for every submit; shown in
   * submitRegistration and dismissed in handleRegisterResponse.
   */
  private LoadingDialog progressDialog;

  public RegistrationDialog(@NotNull Context context, DetailCallback registrationService) {
    super(context, R.style.AppTheme);
    this.countryCodes = new ArrayList<Country>();
    this.registrationService = registrationService;
    // Window features must be requested before setContentView adds content, otherwise Android
    // throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.popup_registration);
    // Sizing is applied after the content is set so the form fills the screen in both directions.
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
    // Pan mode shifts the window so the focused field stays visible above the keyboard instead of
    // resizing the layout.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    getWindow().setBackgroundDrawable(null);
    // Touches outside do not close the form, but the system back key still cancels it.
    setCanceledOnTouchOutside(false);
    setCancelable(true);
    getWindow().setWindowAnimations(R.style.SlideStyle);
    this.countryCodes = Country.Companion.loadCountries(context);
    this.progressDialog = new LoadingDialog(context,context.getString(R.string.msg_plswaitregistering));
    this.termsDialog = new WebViewDialog(context);
    this.grades = context.getResources().getStringArray(R.array.grades);
    // Runs last because it looks up views in the content set above and reads countryCodes and the
    // fonts' target views.
    initViews();
  }

  /**
   * Initialize the user interface of the dialog.
   */
  private void initViews() {
    // Each lookup is cast to the type the layout is expected to hold; a different widget type in
    // the layout throws ClassCastException here.
    View btnBack = getWindow().findViewById(R.id.btnBack);
    this.backButton = (ImageView)btnBack;
    this.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.dismiss();
      }
    });

    View lblHeader = getWindow().findViewById(R.id.lblHeader);
    this.headerLabel = (TextView)lblHeader;

    View lblName = getWindow().findViewById(R.id.lblName);
    this.nameLabel = (TextView)lblName;

    View lblEmail = getWindow().findViewById(R.id.lblEmail);
    this.emailLabel = (TextView)lblEmail;

    View lblMobile = getWindow().findViewById(R.id.lblMobile);
    this.mobileLabel = (TextView)lblMobile;

    View lblMobileOptional = getWindow().findViewById(R.id.lblMobileOptional);
    this.mobileOptionalLabel = (TextView)lblMobileOptional;

    View lblGrade = getWindow().findViewById(R.id.lblGrade);
    this.gradeLabel = (TextView)lblGrade;

    View lblPassword = getWindow().findViewById(R.id.lblPassword);
    this.passwordLabel = (TextView)lblPassword;

    View lblPasswordInfo = getWindow().findViewById(R.id.lblPasswordInfo);
    this.passwordInfoLabel = (TextView)lblPasswordInfo;

    View lblConfirmPassword = getWindow().findViewById(R.id.lblConfirmPassword);
    this.confirmPasswordLabel = (TextView)lblConfirmPassword;

    View btnCountryCode = getWindow().findViewById(R.id.btnCountryCode);
    this.countryCodeButton = (TextView)btnCountryCode;
    this.countryCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.showCountryCodePicker();
      }
    });
    this.selectedCountryIndex = 0;
    // Shows the first loaded country's calling code as the default, so the country list must hold
    // at least one entry or get(0) throws.
    this.countryCodeButton.setText(countryCodes.get(this.selectedCountryIndex).getCountryCallingCode());

    View textEmail = getWindow().findViewById(R.id.textEmail);
    this.emailInput = (EditText)textEmail;

    View textPassword = getWindow().findViewById(R.id.textPassword);
    this.passwordInput = (EditText)textPassword;

    View btnPasscheck = getWindow().findViewById(R.id.btnPasscheck);
    this.passwordCheckButton = (ImageView)btnPasscheck;
    this.passwordCheckButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.togglePasswordVisibility();
      }
    });

    View textConfirmPassword = getWindow().findViewById(R.id.textConfirmPassword);
    this.confirmPasswordInput = (EditText)textConfirmPassword;

    View btnConfirmPassCheck = getWindow().findViewById(R.id.btnConfirmPassCheck);
    this.confirmPasswordCheckButton = (ImageView)btnConfirmPassCheck;
    this.confirmPasswordCheckButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.toggleConfirmPasswordVisibility();
      }
    });

    View textName = getWindow().findViewById(R.id.textName);
    this.nameInput = (EditText)textName;

    View textGrade = getWindow().findViewById(R.id.textGrade);
    this.gradeInput = (TextView)textGrade;
    this.gradeInput.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.showGradePicker();
      }
    });

    View textMobile = getWindow().findViewById(R.id.textMobile);
    this.mobileInput = (EditText)textMobile;

    View layoutTerms = getWindow().findViewById(R.id.layoutTerms);
    this.termsLayout = (LinearLayout)layoutTerms;
    // Tapping anywhere on the terms row flips the checkbox, whose checked state is the first thing
    // submitRegistration checks.
    this.termsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.getTermsCheckBox().toggle();
      }
    });

    View chkbxTerms = getWindow().findViewById(R.id.chkbxTerms);
    this.termsCheckBox = (CheckBox)chkbxTerms;

    View lblTerms = getWindow().findViewById(R.id.lblTerms);
    this.termsLabel = (TextView)lblTerms;
    // Tapping the terms text opens the web view dialog built in the constructor.
    this.termsLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.getTermsDialog().show();
      }
    });

    View btnRegister = getWindow().findViewById(R.id.btnRegister);
    this.registerButton = (TextView)btnRegister;
    this.registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RegistrationDialog.this.submitRegistration();
      }
    });
    // Fonts are applied only after every view field above has been assigned.
    applyTypefaces();
  }

  /**
   * Handle the user's sent registration details and handle the response (success or error).
   */
  private void handleRegisterResponse(ApiRequest request) throws JSONException {
    // A missing response, for example when no reply arrived, falls through to the generic error
    // toast.
    if (request.getResponse() != null) {
      if (request.getResponse().getResponseCode() == 200) {
        JSONObject result = request.getResponse().getJsonResult();
        // The reply's JSON becomes the session, and its profile email is replaced with the address
        // typed in the form.
        this.userInfo = new AuthSession(result);
        this.userInfo.getUserProfile().setEmail(this.emailInput.getText().toString());
        this.signIn();
      } else {
        ErrorResponse.ErrorResponseParser parser = ErrorResponse.Companion;
        // A reply whose body is no JSON object, or holds no error object, gets the generic message
        // below, and the progress dialog is still dismissed.
        JSONObject errorObject = parser.errorOf(request.getResponse().getJsonResult());
        ErrorResponse error = parser.parse(errorObject);
        // A null message gives the generic toast; otherwise the email-already-exists code gets its
        // own localized text whatever the message says, a non-empty message is shown as sent, and
        // an empty one falls back to the generic toast.
        if (error.getErrorMessage() != null) {
          if ("email-already-exists".equals(error.getErrorCode())) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_emailalrdyexists), Toast.LENGTH_SHORT).show();
          } else if (error.getErrorMessage().length() > 0) {
            Toast.makeText(getContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getContext(), getContext().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getContext(), getContext().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      Toast.makeText(getContext(), getContext().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
    }
    // Reached after success and after each error branch, so the spinner closes in all of them.
    progressDialog.dismiss();
  }

  /**
   * Verify the submitted details and if verified, submit authentication token request (sends the details to the backend
   * to be processed for creating the user's account). Otherwise put out an error toast.
   */
  private void submitRegistration() {
    // Checks run in a fixed order and the first failure picks the toast: terms, then presence of
    // email, confirmation, password, grade and name, then email format, password match and
    // password rules. Mobile is optional.
    if (this.termsCheckBox.isChecked()) {
      if (this.emailInput.getText().length() > 0) {
        if (this.confirmPasswordInput.getText().length() > 0) {
          if (this.passwordInput.getText().length() > 0) {
            if (this.gradeInput.getText().length() > 0) {
              if (this.nameInput.getText().length() > 0) {
                if (PasswordValidator.INSTANCE.isValidEmail(this.emailInput.getText().toString())) {
                  if (this.confirmPasswordInput.getText().toString().equals(this.passwordInput.getText().toString())) {
                    if (PasswordValidator.INSTANCE.isValidPassword(this.passwordInput.getText().toString())) {
                      // The spinner appears only once every check has passed, just before the
                      // request.
                      progressDialog.show();
                      // Stays null when no mobile number is typed; otherwise the code is joined to
                      // the number with one space, so code "+1" and number "5550100" give "+1
                      // 5550100".
                      String fullMobile = null;
                      if (this.mobileInput.getText().length() > 0) {
                        StringBuilder mobileBuilder = new StringBuilder();
                        mobileBuilder.append(this.countryCodeButton.getText().toString()).append(" ");
                        mobileBuilder.append(this.mobileInput.getText().toString());
                        fullMobile = mobileBuilder.toString();
                      }
                      // The grade text is mapped to the position of the first equal entry in
                      // grades; text equal to grades[3] gives 3, and text matching no entry keeps
                      // 0.
                      int userGrade = 0;
                      String gradeStr = this.gradeInput.getText().toString();
                      if (gradeStr.equals(this.grades[0])) {
                        userGrade = 0;
                      } else if (gradeStr.equals(this.grades[1])) {
                        userGrade = 1;
                      } else if (gradeStr.equals(this.grades[2])) {
                        userGrade = 2;
                      } else if (gradeStr.equals(this.grades[3])) {
                        userGrade = 3;
                      } else if (gradeStr.equals(this.grades[4])) {
                        userGrade = 4;
                      } else if (gradeStr.equals(this.grades[5])) {
                        userGrade = 5;
                      } else if (gradeStr.equals(this.grades[6])) {
                        userGrade = 6;
                      } else if (gradeStr.equals(this.grades[7])) {
                        userGrade = 7;
                      } else if (gradeStr.equals(this.grades[8])) {
                        userGrade = 8;
                      } else if (gradeStr.equals(this.grades[9])) {
                        userGrade = 9;
                      } else if (gradeStr.equals(this.grades[10])) {
                        userGrade = 10;
                      }
                      // The reply arrives through the DataCallback, which hands it to
                      // handleRegisterResponse; the password and name are read from the fields at
                      // this moment.
                      UserApi.companion.register(this.getContext(), this.emailInput.getText().toString(), this.passwordInput.getText().toString(), this.nameInput.getText().toString(), userGrade, fullMobile, new DataCallback() {
                        @Override
                        @Nullable
                        public Void onData(@NotNull ApiRequest request) {
                          try {
                            handleRegisterResponse(request);
                          } catch (JSONException e) {
                            // onData cannot declare JSONException, so it is rethrown unchanged as
                            // if unchecked; the throw keyword only satisfies the compiler, as
                            // sneakyThrow never returns.
                            throw sneakyThrow(e);
                          }
                          return null;
                        }
                      });
                    } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_passwordwrongchars), Toast.LENGTH_SHORT).show();
                  } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_passwordmismatch), Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_invalidemail), Toast.LENGTH_SHORT).show();
              } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_requiredfields), Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_requiredfields), Toast.LENGTH_SHORT).show();
          } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_requiredfields), Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_requiredfields), Toast.LENGTH_SHORT).show();
      } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_requiredfields), Toast.LENGTH_SHORT).show();
    } else Toast.makeText(this.getContext(), this.getContext().getString(R.string.error_terms), Toast.LENGTH_SHORT).show();
  }

  /**
   * Apply typefaces to TextViews.
   */
  private void applyTypefaces() {
    // Each font is loaded from the app's assets on every call; Android throws if the named asset
    // file is absent.
    Typeface typeBold = Typeface.createFromAsset(this.getContext().getAssets(), "Montserrat-Bold.otf");
    this.headerLabel.setTypeface(typeBold);
    this.registerButton.setTypeface(typeBold);

    Typeface type = Typeface.createFromAsset(this.getContext().getAssets(), "Montserrat-SemiBold.otf");
    this.nameLabel.setTypeface(type);
    this.emailLabel.setTypeface(type);
    this.mobileLabel.setTypeface(type);
    this.gradeLabel.setTypeface(type);
    this.passwordLabel.setTypeface(type);
    this.confirmPasswordLabel.setTypeface(type);
    this.termsCheckBox.setTypeface(type);

    Typeface regular = Typeface.createFromAsset(this.getContext().getAssets(), "Montserrat-Regular.otf");
    this.mobileOptionalLabel.setTypeface(regular);
    this.nameInput.setTypeface(regular);
    this.emailInput.setTypeface(regular);
    this.countryCodeButton.setTypeface(regular);
    this.mobileInput.setTypeface(regular);
    this.gradeInput.setTypeface(regular);
    this.passwordInput.setTypeface(regular);
    this.confirmPasswordInput.setTypeface(regular);
    this.termsLabel.setTypeface(regular);

    Typeface typeItalic = Typeface.createFromAsset(this.getContext().getAssets(), "Montserrat-Italic.otf");
    this.passwordInfoLabel.setTypeface(typeItalic);
  }

  /**
   * Show the password in plain text or toggle to hide it depending upon the current visibility.
   */
  private void toggleConfirmPasswordVisibility() {
    // The field is masked unless it already uses the shared PasswordTransformationMethod instance,
    // in which case the mask is removed to show plain text.
    if (!PasswordTransformationMethod.getInstance().equals(this.confirmPasswordInput.getTransformationMethod())) {
      this.confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      this.confirmPasswordInput.setTransformationMethod(null);
    }
  }

  /**
   * Show the password in plain text or toggle to hide it depending upon the current visibility.
   */
  private void togglePasswordVisibility() {
    // Same toggle as the confirmation field, applied to the main password field.
    if (!PasswordTransformationMethod.getInstance().equals(this.passwordInput.getTransformationMethod())) {
      this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      this.passwordInput.setTransformationMethod(null);
    }
  }

  /**
   * Show a list of countries with their calling codes and apply the picked one to the country code button.
   */
  public final void showCountryCodePicker() {
    Context context = this.getContext();
    SearchableListDialog dialog = new SearchableListDialog(context);
    ArrayList<String> items = new ArrayList<String>();
    // Builds labels as "name, code" in list order so the picked index lines up with countryCodes;
    // an empty list shows an empty picker.
    int id = 0;
    int endId = this.countryCodes.size();
    if (endId > id) {
      do {
        Country country = this.countryCodes.get(id);
        items.add(country.getName() + ", " + country.getCountryCallingCode());
      } while (++id < endId);
    }
    dialog.showList(items, new IndexCallback() {
      @Override
      @Nullable
      public Void onIndex(final int index) {
        // Stores the picked position and shows that country's calling code, which
        // submitRegistration later prefixes to the mobile number.
        selectedCountryIndex = index;
        getCountryCodeButton().setText(countryCodes.get(index).getCountryCallingCode());
        return null;
      }
    });
  }

  /**
   * Show the selectable grades and put the picked one into the grade field.
   */
  public final void showGradePicker() {
    Context context = this.getContext();
    SearchableListDialog dialog = new SearchableListDialog(context);
    ArrayList<String> items = new ArrayList<String>();
    // Only entries 2 through 5 of grades are offered, four items; the picked text goes into
    // gradeInput and maps back to its own position, so picking grades[4] yields grade 4.
    int id = 2;
    int endId = 6;
    if (endId > id) {
      do {
        items.add(grades[id]);
      } while (++id < endId);
    }


    // The picker title comes from the grade string resource, and the chosen string is written
    // unchanged into the grade field.
    dialog.showStringList(items, new StringCallback() {
      @Override
      @Nullable
      public Void onString(@NotNull final String string) {
        getGradeInput().setText(string);
        return null;
      }
    }, getContext().getString(R.string.grade_caps));
  }

  /**
   * Clear the form and restore its default country code and grade.
   */
  public final void resetForm() {
    // Clears text fields and sets literal defaults; selectedCountryIndex and the terms checkbox
    // keep their current state.
    this.nameInput.setText("");
    this.emailInput.setText("");
    this.countryCodeButton.setText("+65");
    this.mobileInput.setText("");
    // The literal grade counts only if it equals one of the grades entries, otherwise
    // submitRegistration maps it to 0.
    this.gradeInput.setText("Primary 6");
    this.passwordInput.setText("");
    this.confirmPasswordInput.setText("");
  }

  /**
   * Pass the new user's profile and password on to the registration service, closing the dialog once it is done.
   */
  private void signIn() {
    // Needs userInfo set by a 200 reply; a null service ends the flow here.
    if (this.registrationService != null) {
      // The password is read from the input when this call is made, not stored in the session.
      this.registrationService.onDetail(this.userInfo.getUserProfile(), this.passwordInput.getText().toString(), new DoneCallback() {
        @Override
        @Nullable
        public Void onDone() {
          // The dialog closes only once the service reports it is done.
          dismiss();
          return null;
        }
      });
    }
  }

  /**
   * Accessors used by the anonymous listeners to reach the dialog's views.
   */
  public final TextView getCountryCodeButton() {
    return this.countryCodeButton;
  }

  public final CheckBox getTermsCheckBox() {
    return this.termsCheckBox;
  }

  public final WebViewDialog getTermsDialog() {
    return this.termsDialog;
  }

  public final TextView getGradeInput() {
    return this.gradeInput;
  }

  /**
   * Rethrow a checked exception unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original exception propagates unchanged; the
    // declared return type only lets callers write throw before the call.
    throw (T) thrown;
  }
}
