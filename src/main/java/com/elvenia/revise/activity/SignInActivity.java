/*
 * Sign-in screen offering phone, email, OAuth and registration dialogs, whose callbacks start the
 * requests. Phone, email and registration requests wait for the device instance id, sign in
 * through UserApi and return to handleSignInResponse, which saves the session in shared
 * preferences and opens the main activity. The OAuth path fetches the user by uid and access
 * token, registers the device token, then opens the main activity. currentMember and currentPaper
 * are set by the response handlers and read by openMainActivity and TokenLoginListener, so a
 * session must exist before those run.
 */
package com.elvenia.revise.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvenia.revise.R;
import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DetailCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.ItemCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.model.CurrentPaper;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog2.RegistrationDialog;
import com.elvenia.revise.dialog2.SignInEmailDialog;
import com.elvenia.revise.dialog2.SignInMobileDialog;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.login.OAuthDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignInActivity extends AppCompatActivity {
    private TextView signInLabel;
    private TextView mobileButton;
    private TextView emailButton;
    private TextView facebookButton;
    private TextView registerButton;
    /**
     * Shown before each instance-id request; handleSignInResponse and handleLoginResponse dismiss
     * it.
     */
    public LoadingDialog progressDialog;
    public RegistrationDialog registerDialog;
    public SignInEmailDialog signInViaEmailDialog;
    public SignInMobileDialog signInViaMobileDialog;
    private ConfirmDialog confirmationDialog;
    /**
     * Opened in onCreate under AppConfig's prefs name; holds the uid, tokens and login state
     * written after a successful reply.
     */
    private SharedPreferences preferences;

    private final ArrayList<String> pages = new ArrayList<>();

    /**
     * Session of the signed-in member; replaced on each 200 sign-in reply or set from the OAuth
     * dialog, then read when opening the main activity and registering the device.
     */
    private AuthSession currentMember;

    /**
     * Null until a reply carries currentlyDoing, and a later reply without it leaves the earlier
     * value in place.
     */
    private CurrentPaper currentPaper;

    /**
     * Shows the loading dialog, then signs in with the member's email once the instance-id task
     * completes; MemberRegisterResponseCallback also dismisses the registration dialog after the
     * reply.
     */
    private void registerMember(ProfileInfo member, String password, DoneCallback callback) {
        progressDialog.show();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new MemberRegisterListener(this, member, password, callback));
    }

    /**
     * Chains three async steps after the OAuth dialog yields a session: fetch the user's profile,
     * register the device token, then open the main activity; each step runs only if the previous
     * reply was 200.
     */
    public void showNewMemberDialog() {
        OAuthDialog authDialog = new OAuthDialog(this, new ItemCallback() {
            @Override
            public Void onItem(AuthSession newMember) {
                currentMember = newMember;

                loginWithToken(currentMember.getUid(), currentMember.getAccessToken(), new DoneCallback() {
                    @Override
                    public Void onDone() {
                        refreshTokenAndLogin(new DoneCallback() {
                            @Override
                            public Void onDone() {
                                openMainActivity();
                                return null;
                            }
                        });
                        return null;
                    }
                });
                return null;
            }
        }, new EmptyCallback());
        authDialog.show();
    }

    /**
     * Hands the user reply to handleLoginResponse; callback runs only on a 200 reply.
     */
    public void loginWithToken(String uid, String accessToken, DoneCallback callback) {
        UserApi.companion.getUser(this, uid, accessToken, new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
                handleLoginResponse(request, callback);
                return null;
            }
        });
    }

    /**
     * Fills the profile of an already set currentMember; unlike handleSignInResponse,
     * currentlyDoing is read from the top level of the JSON, not from a nested userProfile.
     */
    public void handleLoginResponse(ApiRequest request, DoneCallback callback) {
        try {
            String msg;
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    currentMember.setUserProfile(ProfileInfo.Companion.parse(request.getResponse().getJsonResult()));
                    if (request.getResponse().getJsonResult().has("currentlyDoing"))
                        currentPaper = CurrentPaper.Companion.parse(request.getResponse().getJsonResult().getJSONObject("currentlyDoing"));

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("uid", currentMember.getUid());
                    editor.putString("access token", currentMember.getAccessToken());
                    editor.putString("refresh token", currentMember.getRefreshToken());
                    editor.putBoolean("login state", true);
                    // commit writes synchronously, so the session is stored before the callback
                    // moves on.
                    editor.commit();

                    if (callback != null) {
                        callback.onDone();
                    }
                } else {
                    // The server's error message is shown when non-empty, otherwise the generic
                    // unexpected-error text.
                    ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                    msg = !error.getErrorMessage().isEmpty() ? error.getErrorMessage() : getString(R.string.error_unexpected);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_unexpected);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            // Reached on every path that doesn't throw, so the loading dialog closes on success
            // and failure alike.
            progressDialog.dismiss();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Passes the session and, if set, the current paper to MainActivity, then finishes so the
     * sign-in screen leaves the back stack.
     */
    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("intent member", currentMember);
        if (currentPaper != null)
            intent.putExtra("current paper", currentPaper);

        startActivity(intent);
        finish();
    }

    public void showEmailSignIn() {
        signInViaEmailDialog.clearPassword();
        signInViaEmailDialog.show();
    }

    public void onFacebookSignIn() {
        showNewMemberDialog();
    }

    public void showMobileSignIn() {
        signInViaMobileDialog.clearPassword();
        signInViaMobileDialog.show();
    }

    public void showRegisterDialog() {
        registerDialog.resetForm();
        registerDialog.show();
    }

    /**
     * Used by both sign-in dialogs; isMobile selects phone or email as the account name.
     */
    public void startSignIn(ProfileInfo member, String password, boolean isMobile, DoneCallback callback) {
        String name;

        if (isMobile) {
            // Country code and number are joined with a space, e.g. "+1" and "5550100" give "+1
            // 5550100".
            name = member.getCountryCode() + " " + member.getPhoneNumber();
            if (name.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, getString(R.string.msg_nophone), Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the number part is checked, without the country code; on failure no request is
            // made and the loading dialog isn't shown.
            if (!PhoneNumberUtils.isGlobalPhoneNumber(member.getPhoneNumber())) {
                Toast.makeText(this, getString(R.string.error_invalidphone), Toast.LENGTH_SHORT).show();
                return;
            }

            // The listener signs in even when the instance-id lookup fails, passing an empty
            // token, and handleSignInResponse dismisses this dialog when the reply arrives.
            progressDialog.show();
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new PhoneRegisterListener(this, name, password, callback));
        } else {
            // The email path does no local validation before showing the loading dialog.
            name = member.getEmail();
            progressDialog.show();
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new EmailRegisterListener(this, name, password, callback));
        }
    }

    /**
     * Outcomes: 200 stores the session, opens the main activity, then runs callback; 400 shows a
     * phone- or email-specific invalid sign-in message; other codes show the server message
     * briefly or, if it is empty, error_again; a null response shows error_unexpected.
     */
    public void handleSignInResponse(ApiRequest request, boolean isMobile, DoneCallback callback) {
        try {
            Toast toast;
            // Dismissed first so every outcome below, including the early returns, closes the
            // loading dialog.
            progressDialog.dismiss();

            int msg = 0;
            if (request.getResponse() != null) {
                switch (request.getResponse().getResponseCode()) {
                    case 200: {
                        // Replaces any earlier session; the profile and current paper come only
                        // from a nested userProfile object when present.
                        currentMember = new AuthSession(request.getResponse().getJsonResult());
                        if (request.getResponse().getJsonResult().has("userProfile")) {
                            JSONObject profile = request.getResponse().getJsonResult().getJSONObject("userProfile");
                            currentMember.setUserProfile(ProfileInfo.Companion.parse(profile));
                            if (profile.has("currentlyDoing"))
                                currentPaper = CurrentPaper.Companion.parse(profile.getJSONObject("currentlyDoing"));
                        }

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("uid", currentMember.getUid());
                        editor.putString("access token", currentMember.getAccessToken());
                        editor.putString("refresh token", currentMember.getRefreshToken());
                        editor.putBoolean("login state", true);
                        editor.commit();

                        // openMainActivity calls finish, yet callback still runs afterwards within
                        // this same call.
                        openMainActivity();

                        if (callback != null) callback.onDone();

                        return;
                    }

                    case 400:
                        msg = isMobile ? R.string.error_invalidsignin_phone : R.string.error_invalidsignin_email;
                        break;

                    default: {
                        // A non-empty server message is shown as a short toast and returned early;
                        // an empty one falls through to the long error_again toast.
                        ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                        if (!error.getErrorMessage().isEmpty()) {
                            toast = Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        } else
                            msg = R.string.error_again;
                    }
                }
            } else msg = R.string.error_unexpected;

            toast = Toast.makeText(this, getString(msg), Toast.LENGTH_LONG);

            toast.show();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Registers the device's instance id for currentMember through TokenLoginListener;
     * currentMember must be set, and callback runs only on a 200 reply to handleRegisterResponse.
     */
    public void refreshTokenAndLogin(DoneCallback callback) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenLoginListener(this, callback));
    }

    /**
     * Success only runs callback; any failure shows the server message or error_unexpected as a
     * long toast, and the loading dialog is not touched here.
     */
    public void handleRegisterResponse(ApiRequest request, DoneCallback callback) {
        try {
            String msg;
            if (request.getResponse() != null) {
                if (request.getResponse().getResponseCode() == 200) {
                    if (callback != null) {
                        callback.onDone();
                    }
                    return;
                }
                ErrorResponse error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                msg = !error.getErrorMessage().isEmpty() ? error.getErrorMessage() : getString(R.string.error_unexpected);
            } else {
                msg = getString(R.string.error_unexpected);
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public AuthSession getCurrentMember() {
        return currentMember;
    }

    /**
     * Used by MemberRegisterResponseCallback to dismiss the registration dialog after its reply.
     */
    public RegistrationDialog getRegisterDialog() {
        return registerDialog;
    }

    public void setCurrentMember(AuthSession currentMember) {
        this.currentMember = currentMember;
    }

    /**
     * Back asks for confirmation instead of closing straight away; the dialog's done callback
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        confirmationDialog.setMessages(getString(R.string.exit_caps), getString(R.string.msg_exitapp), new DoneCallback() {
            @Override
            public Void onDone() {
                finish();
                return null;
            }
        }, getString(R.string.yes), getString(R.string.no));
        confirmationDialog.show();
    }

    /**
     * Must run after setContentView, since it looks up the layout's views; it wires each button to
     * its dialog and ends by applying fonts, which needs those views assigned.
     */
    public void initViews() {
        signInLabel = findViewById(R.id.lblSignIn);

        mobileButton = findViewById(R.id.btnMobile);
        mobileButton.setOnClickListener(view -> showMobileSignIn());

        emailButton = findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(view -> showEmailSignIn());

        facebookButton = findViewById(R.id.btnFacebook);
        facebookButton.setOnClickListener(view -> onFacebookSignIn());

        registerButton = findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(view -> showRegisterDialog());

        // The version label appears only when logging is enabled; an exception here is ignored so
        // setup continues to applyTypeface.
        if (AppConfig.accessor.isLoggingEnabled()) {
            try {
                TextView version = findViewById(R.id.version);
                version.setVisibility(View.VISIBLE);
                version.setText(PasswordValidator.INSTANCE.getVersion());
            } catch (Exception exc) {
            }
        }

        applyTypeface();
    }

    /**
     * Sets the bold font on the label and all four buttons; calling it before initViews assigns
     * them would throw a NullPointerException.
     */
    public void applyTypeface() {
        Typeface font = Typeface.createFromAsset(getAssets(), "Montserrat-Bold.otf");
        signInLabel.setTypeface(font);
        mobileButton.setTypeface(font);
        emailButton.setTypeface(font);
        facebookButton.setTypeface(font);
        registerButton.setTypeface(font);

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.otf");
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        // A null saved state is replaced with an empty Bundle before reaching the superclass.
        if (savedInstanceState == null)
            super.onCreate(new Bundle());
        else
            super.onCreate(savedInstanceState);

        // Bridge receives the saved state as given, which may be null.
        com.livefront.bridge.Bridge.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Preferences are opened before any dialog can trigger a response handler that writes to
        // them.
        preferences = getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);

        progressDialog = new LoadingDialog(this, getString(R.string.msg_plswaitprocessing));

        // The registration dialog's details go to registerMember, which signs in with the member's
        // email.
        registerDialog = new RegistrationDialog(this, new DetailCallback() {
            @Override
            public Void onDetail(ProfileInfo member, String password, DoneCallback callback) {
                registerMember(member, password, callback);
                return null;
            }
        });

        // Both sign-in dialogs route through startSignIn, which calls the sign-in endpoint.
        signInViaEmailDialog = new SignInEmailDialog(this, new DetailCallback() {
            @Override
            public Void onDetail(ProfileInfo member, String password, DoneCallback callback) {
                startSignIn(member, password, false, callback);
                return null;
            }
        });

        signInViaMobileDialog = new SignInMobileDialog(this, new DetailCallback() {
            @Override
            public Void onDetail(ProfileInfo member, String password, DoneCallback callback) {
                startSignIn(member, password, true, callback);
                return null;
            }
        });

        confirmationDialog = new ConfirmDialog(this);

        Country.Companion.loadCountries(this);

        initViews();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception propagates unchanged;
        // callers write throw rethrow(e) so the compiler sees the catch block end, though rethrow
        // itself always throws.
        throw (T) thrown;
    }
}
