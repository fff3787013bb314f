/*
 * Runs the account screen for the signed-in member, with a particulars tab (avatar, name, email,
 * mobile, date of birth, grade) and a subscription tab. Loading is a chain of requests: loadMember
 * fetches the profile into the session, handleMemberLoaded calls bindMember to fetch memberships,
 * and handleMemberStatuses calls bindAccount, which fills the form, picks the plan and draws the
 * subscription. Per-field change flags are set by text watchers and pickers and cleared by
 * bindAccount. They drive validateForm, which enables the save button and gates saveChanges, and
 * saveChanges sends only the changed fields. When a reply's error code says the access token is
 * invalid or expired, the handler asks MainActivity to refresh the session and then reruns its own
 * request, except that a failed unlink reloads the member instead. onCreateView must build the
 * dialogs and bind the views before its first loadMember, because every handler uses them.
 */
package com.elvenia.revise.account;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.callback.ItemCallback;
import com.elvenia.revise.callback.ResponseCallback;
import com.elvenia.revise.callback.StringCallback;
import com.elvenia.revise.dialogs.QrCodeDialog;
import com.elvenia.revise.dialogs.UnverifiedDialog;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.DatePickerDialog;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.MessageDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;
import com.elvenia.revise.login.OAuthDialog;
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.model.CurrentPaper;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.MemberStatus;
import com.elvenia.revise.model.Plan;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.support.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets its host MainActivity from BaseFragment's companion for navigation and session refreshes,
 * and reads the shared member and grade names from MainActivity's companion.
 */
public final class MyAccountFragment extends BaseFragment {
    private HashMap viewCache;

    /**
     * Day, short month name and four-digit year. The same pattern formats the birthday label,
     * parses that label back in saveChanges, and formats the expiry date, so the label must always
     * hold text in this form.
     */
    private final DateTimeFormatter dobFormat = DateTimeFormat.forPattern("dd MMM yyyy");
    /**
     * Taken from MainActivity in onCreateView, and its profile is replaced in place on each load.
     * Most requests read uid and token from MainActivity's member at call time; toggleFacebookLink
     * reads them from this field instead.
     */
    private AuthSession currentMember;
    /**
     * Full-screen loader, shown from bindViews until the first bindAccount. While it is visible,
     * loadMember and bindMember skip the loading dialog, so the two never overlap.
     */
    private LinearLayout firstLoadLayout;
    private ProgressBar progressBar;
    private ImageView backButton;
    private TextView headerLabel;
    private LinearLayout unverifiedLayout;
    private TextView unverifiedLabel;
    private LinearLayout qrCodeLayout;
    private LinearLayout selectorLayout;
    private TextView particularsButton;
    private TextView subscriptionButton;
    private ScrollView particularsScroll;
    private TextView avatarLabel;
    private FrameLayout avatarLayout0;
    private FrameLayout avatarLayout1;
    private FrameLayout avatarLayout2;
    private FrameLayout avatarLayout3;
    private TextView nameLabel;
    private EditText nameEditText;
    private TextView emailLabel;
    private TextView emailEditText;
    private TextView mobileLabel;
    private TextView mobileOptionalLabel;
    private TextView countryCodeButton;
    private EditText mobileEditText;
    private TextView dobLabel;
    private TextView dobText;
    private TextView gradeLabel;
    private TextView gradeText;
    private TextView messageLabel;
    private Button changePasswordButton;
    private Button facebookButton;
    private Button saveButton;
    private RelativeLayout subscriptionLayout;
    private TextView planTypeLabel;
    private TextView planSubtextLabel;
    private ProgressBar subscriptionProgress;
    private TextView daysLeftValueLabel;
    private TextView daysLeftLabel;
    private TextView renewDateLabel;
    private Button unsubscribeButton;
    /**
     * The dialogs are built once in onCreateView and reused for every request and message.
     */
    private UnverifiedDialog unverifiedDialog;
    private QrCodeDialog qrDialog;
    private LoadingDialog progressDialog;
    private MessageDialog messageDialog;
    private ConfirmDialog confirmationDialog;
    private DatePickerDialog datePickerDialog;
    /**
     * Starts at -1, so the first selectAvatar from bindAccount always counts as a change and draws
     * the ring for the stored icon.
     */
    private int avatarIndex;
    /**
     * Its order matches the rows of the country picker, so a picked row index selects the right
     * entry here.
     */
    private ArrayList<Country> countries;
    private ArrayList<MemberStatus> memberStatuses;
    /**
     * Null when there is no active membership or its type is unknown. A null value makes the
     * subscription tab open the purchase screen, and CHILD switches validation to the child rules.
     */
    private Plan accountType;
    /**
     * Each flag is set by a watcher or picker and cleared by bindAccount. saveChanges sends a
     * field only when its flag is set, and validateForm refuses to save while every flag is clear.
     */
    private boolean avatarChanged;
    private boolean nameChanged;
    private boolean emailChanged;
    private boolean mobileChanged;
    private boolean dobChanged;
    private boolean gradeChanged;
    /**
     * True at start to match the particulars tab shown first. showParticularsTab ignores requests
     * for the tab already shown.
     */
    private boolean particularsSelected;
    /**
     * Kept so that bindAccount can detach the previous watcher before attaching a new one.
     */
    private TextWatcher nameWatcher;
    private TextWatcher mobileWatcher;

    public MyAccountFragment() {
        DateTimeFormat.forPattern("dd/MM/yyyy'/'hh:mm:ss.sss");
        avatarIndex = -1;
        countries = new ArrayList<>();
        particularsSelected = true;
    }

    /**
     * First reply handler in the load chain. A 200 reply parses the profile into the session,
     * stores any paper in progress in MainActivity, and moves on to the membership request.
     */
    public final void handleMemberLoaded(ApiRequest request) {
        // The first load shows no dialog, so the user may leave before it ends; a reply to a
        // screen that is gone is dropped.
        if (!isAdded()) {
            return;
        }
        try {
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    ProfileInfo profile = ProfileInfo.Companion.parse(request.getResponse().getJsonResult());
                    currentMember.setUserProfile(profile);
                    // The paper in progress is optional in the reply. When it is absent,
                    // MainActivity's stored paper is left as it was.
                    if (request.getResponse().getJsonResult().has("currentlyDoing")) {
                        MainActivity.Companion.setCurrentPaper(CurrentPaper.Companion.parse(
                                request.getResponse().getJsonResult().getJSONObject("currentlyDoing")));
                    }
                    // The loading dialog stays up on success, because bindMember's request follows
                    // and handleMemberStatuses dismisses it.
                    bindMember();
                    return;
                }
                // Only the failure paths dismiss here, since the success path hands the open
                // dialog on to the next request.
                progressDialog.dismiss();
                ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            // After the refresh, the whole load is retried from the profile stage.
                            MyAccountFragment.this.loadMember();
                            return null;
                        }
                    });
                    return;
                }
            } else {
                progressDialog.dismiss();
            }
            // Reached for a missing response and for any error other than a token error. It shows
            // the generic message, not the server's.
            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            // sneakyThrow rethrows the JSONException unchanged as an undeclared exception, so the
            // callback methods above need no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Second stage of the load: fetches the member's memberships and passes the reply to
     * handleMemberStatuses.
     */
    public final void bindMember() {
        // During the first load the full-screen loader is already visible, so no dialog is shown
        // over it.
        if (firstLoadLayout.getVisibility() != View.VISIBLE) {
            progressDialog.show();
        }
        UserApi.companion.getMemberships(getContext(), MainActivity.Companion.getMember().getUid(),
                MainActivity.Companion.getMember().getAccessToken(), new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
                MyAccountFragment.this.handleMemberStatuses(request);
                return null;
            }
        });
    }

    /**
     * Ends the load chain. On 200 it rebuilds the membership list and calls bindAccount; token
     * errors retry this stage only.
     */
    public final void handleMemberStatuses(ApiRequest request) {
        if (!isAdded()) {
            return;
        }
        try {
            // Dismissed before anything else, which ends the dialog opened by loadMember or
            // bindMember whatever the outcome.
            progressDialog.dismiss();
            Toast toast;
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    // Cleared first so that repeated loads replace the list instead of appending
                    // duplicates.
                    memberStatuses.clear();
                    JSONArray array = request.getResponse().getJsonArray();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        MemberStatus status = MemberStatus.companion.parse(
                                request.getResponse().getJsonArray().getJSONObject(i));
                        memberStatuses.add(status);
                    }
                    bindAccount();
                    return;
                }
                ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            // Retries only the membership request; the profile already parsed into
                            // the session is kept.
                            MyAccountFragment.this.bindMember();
                            return null;
                        }
                    });
                    return;
                }
                // Unlike the profile stage, this failure shows the server's own error message.
                toast = Toast.makeText(getContext(), error.getErrorMessage(), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * If the profile's connections include facebook, asks for confirmation and then unlinks.
     * Otherwise it opens the OAuth dialog, which reloads the member both when linking succeeds and
     * when the dialog closes, so the button label follows the server either way.
     */
    public final void toggleFacebookLink() {
        if (currentMember.getUserProfile().getConnections().contains("facebook")) {
            confirmationDialog.setMessages(getString(R.string.unlinkfromfb), getString(R.string.msg_unlinkfb), new DoneCallback() {
                @Override
                public Void onDone() {
                    MyAccountFragment.this.unlinkFacebook();
                    return null;
                }
            }, getString(R.string.unlink), getString(R.string.no));
            confirmationDialog.show();
        } else {
            Context context = getContext();
            ItemCallback onLinked = new ItemCallback() {
                @Override
                public Void onItem(AuthSession newMember) {
                    MyAccountFragment.this.loadMember();
                    return null;
                }
            };
            DoneCallback onClosed = new DoneCallback() {
                @Override
                public Void onDone() {
                    MyAccountFragment.this.loadMember();
                    return null;
                }
            };
            // Unlike the other requests, this one takes uid and token from the captured session
            // rather than from MainActivity's current member.
            String uid = currentMember.getUid();
            String accessToken = currentMember.getAccessToken();
            new OAuthDialog(context, onLinked, onClosed, uid, accessToken).show();
        }
    }

    /**
     * Lists every country as "name, calling code" in the order of the countries list. The picked
     * index selects the country's calling code for the code button and marks the mobile as
     * changed.
     */
    public final void showCountryPicker() {
        Context context = getContext();
        SearchableListDialog dialog = new SearchableListDialog(context);
        ArrayList<String> list = new ArrayList<>();
        int size = countries.size();
        for (int i = 0; i < size; i++) {
            Country country = countries.get(i);
            list.add(country.getName() + ", " + country.getCountryCallingCode());
        }
        dialog.showList(list, new IndexCallback() {
            @Override
            public Void onIndex(int index) {
                countryCodeButton.setText(countries.get(index).getCountryCallingCode());
                mobileChanged = true;
                // Revalidates without a message, which only updates the save button.
                MyAccountFragment.this.validateForm(false);
                return null;
            }
        });
    }

    /**
     * Opens the date picker seeded with the label text, which is empty when no birthday is stored.
     * The chosen date is written back through setDateOfBirth.
     */
    public final void showDobPicker() {
        String currentDob = dobText.getText().toString();
        String title = getContext().getString(R.string.selectdob);
        datePickerDialog.showPicker(currentDob, title, new ResponseCallback() {
            @Override
            public Void onResponse(DateTime date) {
                MyAccountFragment.this.setDateOfBirth(date);
                MyAccountFragment.this.validateForm(false);
                return null;
            }
        });
    }

    /**
     * Offers only the grade names at indices 2 to 5, four rows in all. saveChanges later turns the
     * picked name back into its index by comparing text, so picking the first row stores the name
     * at index 2 and saves grade 2.
     */
    public final void showGradePicker() {
        Context context = getContext();
        SearchableListDialog dialog = new SearchableListDialog(context);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 2; i < 6; i++) {
            list.add(MainActivity.Companion.getGrades()[i]);
        }
        StringCallback callback = new StringCallback() {
            @Override
            public Void onString(String value) {
                gradeText.setText(value);
                gradeChanged = true;
                MyAccountFragment.this.validateForm(false);
                return null;
            }
        };
        dialog.showStringList(list, callback, getString(R.string.grade_caps));
    }

    /**
     * Draws the blue ring on the tile for index 0 to 3 and clears the other three. An index
     * outside 0 to 3 matches no case and changes no backgrounds, but it is still stored. Picking
     * the current index again changes nothing.
     */
    public final void selectAvatar(int index) {
        if (avatarIndex != index) {
            switch (index) {
                case 0:
                    avatarLayout0.setBackgroundResource(R.drawable.circle_asset_blue);
                    avatarLayout1.setBackgroundResource(android.R.color.transparent);
                    avatarLayout2.setBackgroundResource(android.R.color.transparent);
                    avatarLayout3.setBackgroundResource(android.R.color.transparent);
                    break;
                case 1:
                    avatarLayout0.setBackgroundResource(android.R.color.transparent);
                    avatarLayout1.setBackgroundResource(R.drawable.circle_asset_blue);
                    avatarLayout2.setBackgroundResource(android.R.color.transparent);
                    avatarLayout3.setBackgroundResource(android.R.color.transparent);
                    break;
                case 2:
                    avatarLayout0.setBackgroundResource(android.R.color.transparent);
                    avatarLayout1.setBackgroundResource(android.R.color.transparent);
                    avatarLayout2.setBackgroundResource(R.drawable.circle_asset_blue);
                    avatarLayout3.setBackgroundResource(android.R.color.transparent);
                    break;
                case 3:
                    avatarLayout0.setBackgroundResource(android.R.color.transparent);
                    avatarLayout1.setBackgroundResource(android.R.color.transparent);
                    avatarLayout2.setBackgroundResource(android.R.color.transparent);
                    avatarLayout3.setBackgroundResource(R.drawable.circle_asset_blue);
                    break;
                default:
                    break;
            }
            // The flag is set before validating, so the save button can enable at once.
            avatarChanged = true;
            validateForm(false);
        }
        avatarIndex = index;
    }

    /**
     * Copies the loaded profile into the form and the plan into the subscription tab, then resets
     * every change flag so that only later user edits count.
     */
    public final void bindAccount() {
        selectAvatar(currentMember.getUserProfile().getProfileIcon());
        // selectAvatar has just flagged the stored icon as a change, so the flag is cleared here.
        avatarChanged = false;
        nameEditText.setText(currentMember.getUserProfile().getName());
        // loadMember runs repeatedly, so each bind swaps the watcher of the bind before for a new
        // one rather than adding to it; it only sets nameChanged and revalidates.
        nameEditText.removeTextChangedListener(nameWatcher);
        nameWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                nameChanged = true;
                MyAccountFragment.this.validateForm(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        nameEditText.addTextChangedListener(nameWatcher);
        // setText above still fires the previous watcher, which sets this flag. The new watcher is
        // attached after the text is set, and this reset undoes the old watcher's effect.
        nameChanged = false;
        // This fires the email watcher attached in bindViews, which is why emailChanged is reset
        // right after.
        emailEditText.setText(currentMember.getUserProfile().getEmail());
        // The email can be edited only while the profile has none. Once an email is stored, the
        // field stays locked.
        emailEditText.setEnabled(!(currentMember.getUserProfile().getEmail().length() > 0));
        emailChanged = false;
        mobileEditText.setText(currentMember.getUserProfile().getPhoneNumber());
        // Falls back to +65 when the profile has no calling code. saveChanges uses the same
        // default when the button is empty.
        if (currentMember.getUserProfile().getCountryCode().length() > 0) {
            countryCodeButton.setText(currentMember.getUserProfile().getCountryCode());
        } else {
            countryCodeButton.setText("+65");
        }
        // A stored number locks both the number and the code and removes the picker, so only an
        // empty mobile can be filled in here.
        if (currentMember.getUserProfile().getPhoneNumber().length() > 0) {
            mobileEditText.setEnabled(false);
            countryCodeButton.setEnabled(false);
            countryCodeButton.setOnClickListener(null);
            mobileChanged = false;
        } else {
            mobileEditText.setEnabled(true);
            // Replaced on each bind like the name watcher, so repeated loads never stack watchers.
            mobileEditText.removeTextChangedListener(mobileWatcher);
            mobileWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    mobileChanged = true;
                    MyAccountFragment.this.validateForm(false);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };
            mobileEditText.addTextChangedListener(mobileWatcher);
            countryCodeButton.setEnabled(true);
            countryCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MyAccountFragment.this.showCountryPicker();
                }
            });
            // Reset in both branches, as the number shown is the stored one.
            mobileChanged = false;
        }
        // An empty birthday leaves the label and dobChanged as they were. Otherwise the server's
        // ISO date is redrawn in dobFormat, for example as "05 Mar 2010".
        if (currentMember.getUserProfile().getBday().length() > 0) {
            DateTime dob = DateTime.parse(currentMember.getUserProfile().getBday());
            dobText.setText(dob.toString(dobFormat));
            dobChanged = false;
        }
        dobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.showDobPicker();
            }
        });
        int grade = currentMember.getUserProfile().getGrade();
        // -1 blanks the label and 0 to 10 show the grade name at that index. Any other value
        // leaves the previous text, which validation still counts as a grade.
        switch (grade) {
            case -1:
                gradeText.setText("");
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                gradeText.setText(MainActivity.Companion.getGrades()[grade]);
                break;
            default:
                break;
        }
        // The label now shows the stored grade, so an earlier pick is no longer a change.
        gradeChanged = false;
        gradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.showGradePicker();
            }
        });
        if (currentMember.getUserProfile().getActiveMembership() != null) {
            // -1 trial, 0 student, 1 family (or child when the profile has a parent)
            int planType = currentMember.getUserProfile().getActiveMembership().getType();
            // Trial and student plans may show the QR row; family and child plans may not.
            if (planType == -1) {
                accountType = Plan.TRIAL;
                updateVerificationUi(true);
            } else if (planType == 0) {
                // Unsubscribing is disabled only when the payment method is "apple".
                unsubscribeButton.setEnabled(!"apple".equals(currentMember.getUserProfile().getActiveMembership().getPaymentMethod()));
                accountType = Plan.STUDENT;
                updateVerificationUi(true);
            } else if (planType == 1) {
                updateVerificationUi(false);
                if (currentMember.getUserProfile().getParent() != null) {
                    accountType = Plan.CHILD;
                    // A child account hides the tab selector, so it can never reach the
                    // subscription tab.
                    selectorLayout.setVisibility(View.GONE);
                } else {
                    accountType = Plan.FAMILY;
                    unsubscribeButton.setEnabled(!"apple".equals(currentMember.getUserProfile().getActiveMembership().getPaymentMethod()));
                }
            } else {
                // An unknown plan type is treated like no membership: accountType becomes null, so
                // the subscription tab opens the purchase screen instead.
                updateVerificationUi(true);
                accountType = null;
            }
        } else {
            updateVerificationUi(true);
            accountType = null;
        }
        // Must run after accountType is set, because that field decides whether any subscription
        // data is read.
        bindSubscription();
        // With facebook as the only connection, both buttons are hidden, so that connection can't
        // be unlinked from here. With other connections as well, the button offers to unlink; with
        // no facebook connection, it offers to link.
        if (currentMember.getUserProfile().getConnections().contains("facebook")) {
            if (currentMember.getUserProfile().getConnections().size() <= 1) {
                changePasswordButton.setVisibility(View.GONE);
                facebookButton.setVisibility(View.GONE);
            } else {
                changePasswordButton.setVisibility(View.VISIBLE);
                facebookButton.setVisibility(View.VISIBLE);
                facebookButton.setText(getString(R.string.unlinkfromfb));
            }
        } else {
            changePasswordButton.setVisibility(View.VISIBLE);
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setText(getString(R.string.linktofb));
        }
        // The first bind hides the full-screen loader, and later loads use the loading dialog
        // instead.
        if (firstLoadLayout.getVisibility() == View.VISIBLE) {
            firstLoadLayout.setVisibility(View.GONE);
        }
        // Runs with every flag clear, so the save button ends up disabled until the user edits
        // something.
        validateForm(false);
    }

    /**
     * Loads each of the three fonts once from assets and applies it to its views. It needs
     * bindViews to have run first, since it uses the view fields.
     */
    public final void applyTypefaces() {
        Typeface bold = Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Bold.otf");
        headerLabel.setTypeface(bold);
        particularsButton.setTypeface(bold);
        changePasswordButton.setTypeface(bold);
        facebookButton.setTypeface(bold);
        saveButton.setTypeface(bold);
        daysLeftValueLabel.setTypeface(bold);
        unsubscribeButton.setTypeface(bold);
        Typeface regular = Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.otf");
        unverifiedLabel.setTypeface(regular);
        subscriptionButton.setTypeface(regular);
        nameEditText.setTypeface(regular);
        emailEditText.setTypeface(regular);
        mobileOptionalLabel.setTypeface(regular);
        countryCodeButton.setTypeface(regular);
        mobileEditText.setTypeface(regular);
        dobText.setTypeface(regular);
        gradeText.setTypeface(regular);
        messageLabel.setTypeface(regular);
        planSubtextLabel.setTypeface(regular);
        renewDateLabel.setTypeface(regular);
        Typeface semiBold = Typeface.createFromAsset(getContext().getAssets(), "Montserrat-SemiBold.otf");
        avatarLabel.setTypeface(semiBold);
        nameLabel.setTypeface(semiBold);
        emailLabel.setTypeface(semiBold);
        mobileLabel.setTypeface(semiBold);
        dobLabel.setTypeface(semiBold);
        gradeLabel.setTypeface(semiBold);
        planTypeLabel.setTypeface(semiBold);
        daysLeftLabel.setTypeface(semiBold);
    }

    /**
     * Validates with messages, then sends the update with only the changed fields filled in: grade
     * and avatar become -1 when unchanged, and the text fields become null. The reply goes to
     * handleSaveResponse.
     */
    public final void saveChanges() {
        if (validateForm(true)) {
            progressDialog.updateMessage(getString(R.string.msg_plswaitupdateaccount));
            progressDialog.show();
            int grade;
            if (gradeChanged) {
                String gradeName = gradeText.getText().toString();
                // Maps the label text back to its index in MainActivity's grade names, so a label
                // equal to the name at index 3 sends 3. Text matching none of the names sends -1,
                // just as an unchanged grade does.
                if (gradeName.equals(MainActivity.Companion.getGrades()[0])) {
                    grade = 0;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[1])) {
                    grade = 1;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[2])) {
                    grade = 2;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[3])) {
                    grade = 3;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[4])) {
                    grade = 4;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[5])) {
                    grade = 5;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[6])) {
                    grade = 6;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[7])) {
                    grade = 7;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[8])) {
                    grade = 8;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[9])) {
                    grade = 9;
                } else if (gradeName.equals(MainActivity.Companion.getGrades()[10])) {
                    grade = 10;
                } else {
                    grade = -1;
                }
            } else {
                grade = -1;
            }
            new DateTime();
            // -1 tells the server the avatar is unchanged.
            int avatar = avatarChanged ? avatarIndex : -1;
            String dob = null;
            // Parses the label back with dobFormat, in the default time zone, and sends its ISO
            // 8601 text. A label of "05 Mar 2010" becomes midnight of that day with millis and a
            // zone offset.
            if (dobChanged && dobText.getText().length() > 0) {
                DateTime parsed = DateTime.parse(dobText.getText().toString(), dobFormat);
                dob = parsed.toString();
            }
            String mobile = null;
            // Sent as the calling code, a space and the number, so "+65" and "12345678" give "+65
            // 12345678". The +65 default applies when the code button is empty.
            if (mobileChanged && mobileEditText.getText().length() > 0) {
                if (countryCodeButton.getText().length() > 0) {
                    mobile = countryCodeButton.getText().toString() + " " + mobileEditText.getText().toString();
                } else {
                    mobile = "+65 " + mobileEditText.getText().toString();
                }
            }
            String name = null;
            // A name or email cleared to empty is not sent, even though its flag is set.
            if (nameChanged && nameEditText.getText().length() > 0) {
                name = nameEditText.getText().toString();
            }
            String email = null;
            if (emailChanged && emailEditText.getText().length() > 0) {
                email = emailEditText.getText().toString();
            }
            UserApi.companion.updateUser(getContext(), MainActivity.Companion.getMember().getUid(),
                    MainActivity.Companion.getMember().getAccessToken(), grade, avatar, dob, mobile, name, email,
                    new DataCallback() {
                @Override
                public Void onData(ApiRequest request) {
                    MyAccountFragment.this.handleSaveResponse(request);
                    return null;
                }
            });
        }
    }

    /**
     * On 200 it leaves trial mode in MainActivity and shows a message whose close reloads the
     * member. Token errors retry the save, and every other outcome shows the generic error.
     */
    public final void handleSaveResponse(ApiRequest request) {
        try {
            progressDialog.dismiss();
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    if (MainActivity.Companion.isTrialMode()) {
                        MainActivity.Companion.setTrialMode(false);
                    }
                    messageDialog.setMessages(getString(R.string.accountupdated), getString(R.string.msg_accountupdated), new DoneCallback() {
                        @Override
                        public Void onDone() {
                            MyAccountFragment.this.loadMember();
                            return null;
                        }
                    });
                    messageDialog.show();
                    return;
                }
                ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            // Retrying runs validation again. The change flags are still set from
                            // before, so the same fields are sent.
                            MyAccountFragment.this.saveChanges();
                            return null;
                        }
                    });
                    return;
                }
            }
            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Switches between the particulars scroll and the subscription panel by swapping the bold font
     * and black color of the two tab labels.
     */
    public final void showParticularsTab(boolean showParticulars) {
        if (showParticulars != particularsSelected) {
            if (showParticulars) {
                particularsButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Montserrat-SemiBold.otf"));
                particularsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                subscriptionButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.otf"));
                subscriptionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                particularsScroll.setVisibility(View.VISIBLE);
                subscriptionLayout.setVisibility(View.GONE);
            } else {
                // With no plan, the purchase screen opens instead. The tab and particularsSelected
                // stay unchanged, so the next tap tries again.
                if (accountType == null) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    if (activity != null) {
                        activity.openSubscription();
                    }
                    return;
                }
                subscriptionButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Montserrat-SemiBold.otf"));
                subscriptionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                particularsButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.otf"));
                particularsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                particularsScroll.setVisibility(View.GONE);
                subscriptionLayout.setVisibility(View.VISIBLE);
            }
            particularsSelected = showParticulars;
        }
    }

    /**
     * Removes the facebook connection; handleUnlinkResponse takes the reply.
     */
    public final void unlinkFacebook() {
        progressDialog.show();
        UserApi.companion.deleteFacebook(getContext(), MainActivity.Companion.getMember().getUid(),
                MainActivity.Companion.getMember().getAccessToken(), new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
                MyAccountFragment.this.handleUnlinkResponse(request);
                return null;
            }
        });
    }

    /**
     * Status 400 shows the plain error text. Token errors refresh the session and reload, and
     * "email-not-found" shows the invalid-email message and stops without reloading. Other
     * failures show the generic error, and success shows nothing.
     */
    public final void handleUnlinkResponse(ApiRequest request) {
        try {
            progressDialog.dismiss();
            if (request.getResponse() != null) {
                int responseCode = request.getResponse().getResponseCode();
                if (responseCode != 200) {
                    Context context;
                    String message;
                    if (responseCode == 400) {
                        context = getContext();
                        message = getString(R.string.error);
                    } else {
                        ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                        if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                            MainActivity activity = BaseFragment.companion.getActivity();
                            activity.refreshSession(new DoneCallback() {
                                @Override
                                public Void onDone() {
                                    MyAccountFragment.this.loadMember();
                                    return null;
                                }
                            });
                            return;
                        }
                        if ("email-not-found".equals(error.getErrorCode())) {
                            Toast.makeText(getContext(), getString(R.string.error_invalidemail), Toast.LENGTH_LONG).show();
                            return;
                        }
                        context = getContext();
                        message = getString(R.string.error_unexpected);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
            }
            // Every path that reaches this line reloads the member, so the facebook button and
            // connections follow the server's state.
            loadMember();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Pushes the unsubscribe screen through MainActivity under the tag "MyAccount".
     */
    public final void openUnsubscribe() {
        UnsubscribeFragment fragment = new UnsubscribeFragment();
        MainActivity activity = BaseFragment.companion.getActivity();
        activity.showFragment(fragment, "MyAccount", true, true);
    }

    /**
     * Child accounts must have a mobile number, while every other account, including one with no
     * plan, must have an email.
     */
    public final boolean validateForm(boolean showMessage) {
        if (accountType == Plan.CHILD) {
            return validateChildForm(showMessage);
        }
        return validateAdultForm(showMessage);
    }

    /**
     * Passes only when the mobile number and grade are filled in and at least one change flag is
     * set. Either way it sets the save button to match, and it shows a toast only when showMessage
     * is true, which here only saveChanges passes.
     */
    public final boolean validateChildForm(boolean showMessage) {
        if (mobileEditText.getText().length() > 0 && gradeText.getText().length() > 0) {
            if (!avatarChanged && !nameChanged && !emailChanged && !mobileChanged && !dobChanged && !gradeChanged) {
                saveButton.setEnabled(false);
                if (showMessage) {
                    Toast.makeText(getContext(), getString(R.string.msg_nochanges), Toast.LENGTH_LONG).show();
                }
                return false;
            }
            saveButton.setEnabled(true);
            return true;
        }
        saveButton.setEnabled(false);
        if (!showMessage) {
            return false;
        }
        Toast.makeText(getContext(), getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The same rules as the child form, with the email taking the place of the mobile number as
     * the required field.
     */
    public final boolean validateAdultForm(boolean showMessage) {
        if (emailEditText.getText().length() > 0 && gradeText.getText().length() > 0) {
            if (!avatarChanged && !nameChanged && !emailChanged && !mobileChanged && !dobChanged && !gradeChanged) {
                saveButton.setEnabled(false);
                if (showMessage) {
                    Toast.makeText(getContext(), getString(R.string.msg_nochanges), Toast.LENGTH_LONG).show();
                }
                return false;
            }
            saveButton.setEnabled(true);
            return true;
        }
        saveButton.setEnabled(false);
        if (!showMessage) {
            return false;
        }
        Toast.makeText(getContext(), getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
        return false;
    }

    public final void bindViews(View view) {
        firstLoadLayout = (LinearLayout) view.findViewById(R.id.progressFirstload);
        // The loader stays visible until the first bindAccount hides it, which also stops
        // loadMember from showing its dialog during the first load.
        firstLoadLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        // Tints the indeterminate spinner with the primary color.
        indeterminateDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary),
                PorterDuff.Mode.MULTIPLY);
        backButton = (ImageView) view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity activity = BaseFragment.companion.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        headerLabel = (TextView) view.findViewById(R.id.lblHeader);
        unverifiedLayout = (LinearLayout) view.findViewById(R.id.layoutUnverified);
        unverifiedLabel = (TextView) view.findViewById(R.id.lblUnverified);
        // The banner shown for an unverified email opens the dialog that can resend the
        // verification mail.
        unverifiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                unverifiedDialog.show();
            }
        });
        qrCodeLayout = (LinearLayout) view.findViewById(R.id.layoutQrCode);
        qrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                qrDialog.show();
            }
        });
        selectorLayout = (LinearLayout) view.findViewById(R.id.layoutSelector);
        particularsButton = (TextView) view.findViewById(R.id.btnParticulars);
        subscriptionButton = (TextView) view.findViewById(R.id.btnSubscription);
        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.showParticularsTab(false);
            }
        });
        particularsScroll = (ScrollView) view.findViewById(R.id.scrollParticulars);
        avatarLabel = (TextView) view.findViewById(R.id.lblAvatar);
        avatarLayout0 = (FrameLayout) view.findViewById(R.id.layoutAvatar0);
        avatarLayout0.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.selectAvatar(0);
            }
        });
        avatarLayout1 = (FrameLayout) view.findViewById(R.id.layoutAvatar1);
        avatarLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.selectAvatar(1);
            }
        });
        avatarLayout2 = (FrameLayout) view.findViewById(R.id.layoutAvatar2);
        avatarLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.selectAvatar(2);
            }
        });
        avatarLayout3 = (FrameLayout) view.findViewById(R.id.layoutAvatar3);
        avatarLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.selectAvatar(3);
            }
        });
        nameLabel = (TextView) view.findViewById(R.id.lblName);
        nameEditText = (EditText) view.findViewById(R.id.textName);
        emailLabel = (TextView) view.findViewById(R.id.lblEmail);
        emailEditText = (TextView) view.findViewById(R.id.textEmail);
        // Attached once for the fragment's life, unlike the name and mobile watchers that
        // bindAccount replaces on each bind.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                emailChanged = true;
                MyAccountFragment.this.validateForm(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mobileLabel = (TextView) view.findViewById(R.id.lblMobile);
        mobileOptionalLabel = (TextView) view.findViewById(R.id.lblMobileOptional);
        countryCodeButton = (TextView) view.findViewById(R.id.btnCountryCode);
        mobileEditText = (EditText) view.findViewById(R.id.textMobile);
        dobLabel = (TextView) view.findViewById(R.id.lblDob);
        dobText = (TextView) view.findViewById(R.id.textDob);
        gradeLabel = (TextView) view.findViewById(R.id.lblGrade);
        gradeText = (TextView) view.findViewById(R.id.textGrade);
        messageLabel = (TextView) view.findViewById(R.id.lblMessage);
        changePasswordButton = (Button) view.findViewById(R.id.btnChangePwd);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.openChangePassword();
            }
        });
        facebookButton = (Button) view.findViewById(R.id.btnFacebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.toggleFacebookLink();
            }
        });
        saveButton = (Button) view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.saveChanges();
            }
        });
        subscriptionLayout = (RelativeLayout) view.findViewById(R.id.layoutSubscription);
        planTypeLabel = (TextView) view.findViewById(R.id.lblPlanType);
        planSubtextLabel = (TextView) view.findViewById(R.id.lblPlanSubtext);
        subscriptionProgress = (ProgressBar) view.findViewById(R.id.progressSubscription);
        daysLeftValueLabel = (TextView) view.findViewById(R.id.lblDaysleftValue);
        daysLeftLabel = (TextView) view.findViewById(R.id.lblDaysleft);
        renewDateLabel = (TextView) view.findViewById(R.id.lblRenewDate);
        unsubscribeButton = (Button) view.findViewById(R.id.btnUnsubscribe);
        unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MyAccountFragment.this.openUnsubscribe();
            }
        });
    }

    /**
     * Runs only when a plan is set, and a plan is set only when there is an active membership, so
     * the membership dates are present. The days left set the progress bar against the plan's
     * whole length, so a plan that started 30 days before expiry and ends in 10 days shows 10 out
     * of 30.
     */
    public final void bindSubscription() {
        if (this.accountType != null) {
            DateTime expiryDate = DateTime.parse(currentMember.getUserProfile().getActiveMembership().getExpiresOn());
            String expiryText = expiryDate.toString(dobFormat);
            DateTime today = DateTime.now();
            DateTime startDate = DateTime.parse(currentMember.getUserProfile().getActiveMembership().getStartedOn());
            // Days.daysBetween counts whole days only, so a plan expiring later today counts 0
            // days left.
            int daysLeft = Days.daysBetween(today.toLocalDateTime(), expiryDate.toLocalDateTime()).getDays();
            int totalDays = Days.daysBetween(startDate.toLocalDateTime(), expiryDate.toLocalDateTime()).getDays();
            daysLeftValueLabel.setText(String.valueOf(daysLeft));
            subscriptionProgress.setMax(totalDays);
            subscriptionProgress.setProgress(daysLeft);
            Plan type = this.accountType;
            if (type != null) {
                switch (type) {
                    case STUDENT:
                        planTypeLabel.setText(getString(R.string.plan_student));
                        planSubtextLabel.setText("");
                        // The status "expiring" means the plan ends without renewing; any other
                        // status is shown as auto-renewing.
                        if (!"expiring".equals(currentMember.getUserProfile().getActiveMembership().getStatus())) {
                            renewDateLabel.setText("Auto-renews on " + expiryText);
                        } else {
                            renewDateLabel.setText("Subscription ends on " + expiryText);
                        }
                        unsubscribeButton.setVisibility(View.VISIBLE);
                        break;
                    case TRIAL:
                        planTypeLabel.setText(getString(R.string.plan_trial));
                        planSubtextLabel.setText("");
                        renewDateLabel.setText("Trial ends on " + expiryText);
                        unsubscribeButton.setVisibility(View.GONE);
                        break;
                    case FAMILY:
                        planTypeLabel.setText(getString(R.string.plan_family));
                        int children = currentMember.getUserProfile().getActiveMembership().getNumberOfChildren();
                        // Chooses singular or plural wording, so 3 children gives "3 Child
                        // Accounts".
                        if (children == 0) {
                            planSubtextLabel.setText("No Child Accounts");
                        } else if (children == 1) {
                            planSubtextLabel.setText("1 Child Account");
                        } else {
                            planSubtextLabel.setText(children + " Child Accounts");
                        }
                        if (!"expiring".equals(currentMember.getUserProfile().getActiveMembership().getStatus())) {
                            renewDateLabel.setText("Auto-renews on " + expiryText);
                        } else {
                            renewDateLabel.setText("Subscription ends on " + expiryText);
                        }
                        unsubscribeButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            subscriptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A profile is complete when its email is verified and its grade is 0 or more. A complete
     * profile enables back, unlocks the drawer and shows the QR row when showQrCode is true. An
     * incomplete one hides back, locks the drawer closed, warns about a missing grade and shows
     * the unverified banner when needed.
     */
    public final void updateVerificationUi(boolean showQrCode) {
        if (currentMember.getUserProfile().isEmailVerified() && currentMember.getUserProfile().getGrade() > -1) {
            backButton.setEnabled(true);
            backButton.setVisibility(View.VISIBLE);
            MainActivity.Companion.getInstance().unlockDrawer();
            messageLabel.setVisibility(View.GONE);
            unverifiedLayout.setVisibility(View.GONE);
            if (showQrCode) {
                qrCodeLayout.setVisibility(View.VISIBLE);
                return;
            }
            qrCodeLayout.setVisibility(View.GONE);
            return;
        }
        backButton.setEnabled(false);
        // INVISIBLE rather than GONE keeps the header layout in place while the button is hidden.
        backButton.setVisibility(View.INVISIBLE);
        MainActivity.Companion.getInstance().lockDrawerClosed();
        // A missing grade shows the required-fields note and toast on every bind until a grade is
        // saved.
        if (currentMember.getUserProfile().getGrade() < 0) {
            messageLabel.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
        }
        if (!currentMember.getUserProfile().isEmailVerified()) {
            unverifiedLayout.setVisibility(View.VISIBLE);
        } else {
            unverifiedLayout.setVisibility(View.GONE);
            if (showQrCode && currentMember.getUserProfile().getGrade() > -1) {
                qrCodeLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        qrCodeLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the verification mail to the email of MainActivity's current member;
     * handleVerificationResponse takes the reply.
     */
    public final void sendVerificationEmail() {
        progressDialog.updateMessage(getString(R.string.msg_plswait));
        progressDialog.show();
        UserApi.companion.verifyEmail(getContext(), MainActivity.Companion.getMember().getUserProfile().getEmail(),
                new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
                MyAccountFragment.this.handleVerificationResponse(request);
                return null;
            }
        });
    }

    /**
     * On success it names the address in the message, and closing the message reloads the member
     * so the banner can update. Token errors resend the mail once the session is refreshed.
     */
    public final void handleVerificationResponse(ApiRequest request) {
        try {
            progressDialog.dismiss();
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    String title = getString(R.string.verificationsent);
                    String message = getString(R.string.msg_verificationsent) + " " + currentMember.getUserProfile().getEmail();
                    messageDialog.setMessages(title, message, new DoneCallback() {
                        @Override
                        public Void onDone() {
                            MyAccountFragment.this.loadMember();
                            return null;
                        }
                    });
                    messageDialog.show();
                    return;
                }
                ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            MyAccountFragment.this.sendVerificationEmail();
                            return null;
                        }
                    });
                    return;
                }
            }
            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up in an order the handlers depend on: session, dialogs and countries first, then
        // views and fonts, and only then the first load.
        View view = inflater.inflate(R.layout.fragment_myaccount, container, false);
        currentMember = MainActivity.Companion.getMember();
        getContext().getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
        DoneCallback onClosed = new DoneCallback() {
            @Override
            public Void onDone() {
                MyAccountFragment.this.loadMember();
                return null;
            }
        };
        DoneCallback onResend = new DoneCallback() {
            @Override
            public Void onDone() {
                MyAccountFragment.this.sendVerificationEmail();
                return null;
            }
        };
        // Closing the unverified dialog reloads the member, and its resend action sends the
        // verification mail.
        unverifiedDialog = new UnverifiedDialog(getContext(), onClosed, onResend);
        String qrCode = currentMember.getUserProfile().getInviteCode();
        // The QR dialog gets the invite code once, from the profile held at creation.
        qrDialog = new QrCodeDialog(getContext(), qrCode, null);
        progressDialog = new LoadingDialog(getContext(), "Please wait..");
        messageDialog = new MessageDialog(getContext());
        confirmationDialog = new ConfirmDialog(getContext());
        datePickerDialog = new DatePickerDialog(getContext());
        countries = Country.Companion.loadCountries(getContext());
        memberStatuses = new ArrayList<>();
        bindViews(view);
        applyTypefaces();
        loadMember();
        return view;
    }

    /**
     * Shows the picked date in dobFormat, the form saveChanges parses back, and flags the birthday
     * as changed.
     */
    public final void setDateOfBirth(DateTime date) {
        String text = date.toString(dobFormat);
        dobText.setText(text);
        dobChanged = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // refresh clears the view cache once the view is gone.
        refresh();
    }

    @Override
    public void refresh() {
        // Does nothing while the cache is null.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onResume() {
        // Reloads the member each time the fragment resumes, before calling the superclass.
        loadMember();
        super.onResume();
    }

    /**
     * Pushes the change-password screen under the same "MyAccount" tag as openUnsubscribe.
     */
    public final void openChangePassword() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        MainActivity activity = BaseFragment.companion.getActivity();
        activity.showFragment(fragment, "MyAccount", true, true);
    }

    /**
     * Starts the load chain with a profile request and passes the reply to handleMemberLoaded. It
     * is also the retry and refresh target for most dialogs and handlers in this class.
     */
    public final void loadMember() {
        if (firstLoadLayout.getVisibility() != View.VISIBLE) {
            progressDialog.show();
        }
        UserApi.companion.getUser(getContext(), MainActivity.Companion.getMember().getUid(),
                MainActivity.Companion.getMember().getAccessToken(), new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
                MyAccountFragment.this.handleMemberLoaded(request);
                return null;
            }
        });
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
