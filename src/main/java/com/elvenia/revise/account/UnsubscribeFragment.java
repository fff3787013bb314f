/*
 * Lets a signed-in member cancel their membership by re-entering their password. onCreateView
 * reads the current member, builds the loading dialog and calls bindViews, which wires the back,
 * show-password and unsubscribe controls and shows the warning only for membership type 1.
 * submitUnsubscribe checks the password locally, shows the loading dialog and sends the delete
 * request through UserApi, whose callback routes the result to handleUnsubscribeResponse. That
 * handler navigates back and shows a success message whose callback restarts the app, maps known
 * errors to toasts, and on an invalid or expired token refreshes the session and submits again.
 */
package com.elvenia.revise.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.errors.ResponseObject;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.MemberStatus;
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Views are assigned only in bindViews, so every method touching them needs onCreateView to have
 * run first.
 */
public final class UnsubscribeFragment extends BaseFragment {
    private TextView headerLabel;
    private TextView passwordLabel;
    private EditText passwordField;
    private ImageView passwordCheckButton;
    private TextView warningLabel;
    private Button unsubscribeButton;

    private TextView messageLabel;
    private ImageView backButton;

    /**
     * Created in onCreateView and shown by submitUnsubscribe; the response handler dismisses it
     * before any other branch runs.
     */
    private LoadingDialog progressDialog;

    /**
     * Raw map; refresh empties it only when it is non-null.
     */
    private HashMap cache;
    /**
     * Session captured in onCreateView and read only by bindViews for the membership warning;
     * requests use MainActivity's current member instead.
     */
    private AuthSession member;

    /**
     * Turns the delete-membership response into UI: 200 runs the completion callback and then the
     * success dialog, 400 means a wrong password, and other codes are decided by the error code in
     * the body.
     */
    private final void handleUnsubscribeResponse(ApiRequest request, DoneCallback completionCallback) {
        String message;
        try {
            // Dismissed first so that no branch leaves the spinner up, including the token-refresh
            // retry, which shows it again.
            this.progressDialog.dismiss();
            if(request.getResponse() != null) {
                ResponseObject responseObject = request.getResponse();

                switch(responseObject.getResponseCode()) {
                    case 200:
                        // Runs before the success dialog, so with NavigateBackAction the back
                        // navigation is called before the message is shown.
                        if(completionCallback != null) {
                            completionCallback.onDone();
                        }

                        MainActivity mainActivity = BaseFragment.companion.getActivity();

                        // The dialog is given UnsubscribedAction, whose onDone restarts the app.
                        DoneCallback doneCallback = new UnsubscribedAction();
                        String primaryText = this.getString(R.string.unsubscribed_caps);
                        String secondaryText = this.getString(R.string.msg_unsubscribesuccess);
                        mainActivity.showMessageDialog(doneCallback, primaryText, secondaryText);
                        return;
                    case 400:
                        message = this.getString(R.string.error_passwordinvalid);
                        Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
                        return;
                    default:
                        ErrorResponse.ErrorResponseParser errorParser = ErrorResponse.Companion;
                        ResponseObject errorResponseObject = request.getResponse();

                        // A body with no "error" object, as from a failing server, reads as an
                        // empty error and so ends in the unexpected-error toast.
                        JSONObject jsonResult = errorResponseObject.getJsonResult();

                        JSONObject errorJson = errorParser.errorOf(jsonResult);
                        ErrorResponse error = errorParser.parse(errorJson);
                        // For example, error code email-not-found skips this block and shows the
                        // invalid-email toast; any other code except the two token codes, or no
                        // code at all, shows the unexpected-error toast.
                        if(!Objects.equals(error.getErrorCode(), "access-token-invalid") && !Objects.equals(error.getErrorCode(), "access-token-expired")) {
                            if(Objects.equals(error.getErrorCode(), "email-not-found")) {
                                message = this.getString(R.string.error_invalidemail);
                                Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            message = this.getString(R.string.error_unexpected);
                            Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        MainActivity activity = BaseFragment.companion.getActivity();

                        // Token errors refresh the session and then call submitUnsubscribe again,
                        // which re-reads the password field and MainActivity's member, so the
                        // retry uses whatever token the refresh left there.
                        activity.refreshSession(new DoneCallback() {
                            @Override
                            public Void onDone() {
                                UnsubscribeFragment.this.submitUnsubscribe();
                                return null;
                            }
                        });
                        return;
                }
            }

            // Reached only when the response object is null, because every switch branch returns.
            message = this.getString(R.string.error_unexpected);
            Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping it, so a checked exception from the
            // calls above leaves this method unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Static bridge that the anonymous DataCallback in submitUnsubscribe uses to reach the private
     * handler; it adds no logic.
     */
    public static final void dispatchUnsubscribeResponse(UnsubscribeFragment fragment, ApiRequest request, DoneCallback completionCallback) {
        fragment.handleUnsubscribeResponse(request, completionCallback);
    }

    /**
     * Compares against the shared PasswordTransformationMethod instance: if the field masks with
     * it, masking is removed to show the text; any other state, including none, switches masking
     * on.
     */
    private final void togglePasswordVisibility() {
        if(!Objects.equals(this.passwordField.getTransformationMethod(), PasswordTransformationMethod.getInstance())) {
            this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            this.passwordField.setTransformationMethod(null);
        }

    }

    /**
     * Requires at least 6 characters before asking PasswordValidator; for example, a 5-character
     * entry goes straight to the invalid-password toast, while an 8-character one is sent only if
     * the validator accepts it.
     */
    public final void submitUnsubscribe() {
        if(this.passwordField.getText().toString().length() >= 6) {
            PasswordValidator validator = PasswordValidator.INSTANCE;

            if(validator.isValidPassword(this.passwordField.getText().toString())) {
                this.progressDialog.show();
                UserApi.Companion userApi = UserApi.companion;
                Context context = this.getContext();
                // Reads the member from MainActivity on each call rather than from the cached
                // member field.
                String userId = MainActivity.Companion.getMember().getUid();
                String accessToken = MainActivity.Companion.getMember().getAccessToken();

                // The entered password is sent with the uid and access token, and
                // NavigateBackAction is passed as the completion step that runs on a 200.
                userApi.deleteMemberships(context, userId, accessToken, this.passwordField.getText().toString(), new DataCallback() {
                    @Override
                    public Void onData(ApiRequest request) {
                        UnsubscribeFragment.dispatchUnsubscribeResponse(UnsubscribeFragment.this, request, new NavigateBackAction());
                        return null;
                    }
                });
                return;
            }
        }

        // Shared failure path for both the length check and the validator.
        Context context = this.getContext();
        String message = this.getString(R.string.error_passwordinvalid);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds each child by id and casts it, so a layout that lacks an id fails at the first use of
     * that view, and one holding a different view type fails at the cast.
     */
    public final void bindViews(View view) {
        View child = view.findViewById(R.id.btnBack);
        this.backButton = (ImageView)child;

        this.backButton.setOnClickListener(BackButtonListener.instance);
        child = view.findViewById(R.id.lblHeader);
        this.headerLabel = (TextView)child;
        child = view.findViewById(R.id.lblUnsubscribeMessage);
        this.messageLabel = (TextView)child;
        child = view.findViewById(R.id.lblPassword);
        this.passwordLabel = (TextView)child;
        child = view.findViewById(R.id.btnPasswordCheck);
        this.passwordCheckButton = (ImageView)child;

        this.passwordCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UnsubscribeFragment.this.togglePasswordVisibility();
            }
        });
        child = view.findViewById(R.id.textPassword);
        this.passwordField = (EditText)child;
        child = view.findViewById(R.id.lblWarning);
        this.warningLabel = (TextView)child;

        // A missing member or status leaves the screen.
        try {
            MemberStatus memberStatus = this.member.getUserProfile().getActiveMembership();

            // Type 1 memberships show the warning text; every other type hides it without keeping
            // its space.
            if(memberStatus.getType() == 1) {
                this.warningLabel.setVisibility(View.VISIBLE);
            } else {
                this.warningLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Binding continues after going back, so the unsubscribe button is still assigned
            // before applyTypefaces uses it.
            MainActivity activity = BaseFragment.companion.getActivity();

            activity.onBackPressed();
        }

        child = view.findViewById(R.id.btnUnsubscribe);
        this.unsubscribeButton = (Button)child;

        this.unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                UnsubscribeFragment.this.submitUnsubscribe();
            }
        });
        this.applyTypefaces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_unsubscribe, container, false);
        // Read before bindViews, which needs it for the membership warning.
        this.member = MainActivity.Companion.getMember();

        this.getContext().getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
        Context context = this.getContext();
        String waitMessage = this.getString(R.string.msg_plswaitprocessing);
        // Built before any click can reach submitUnsubscribe, which shows it.
        this.progressDialog = new LoadingDialog(context, waitMessage);
        new ConfirmDialog(this.getContext());
        this.bindViews(rootView);
        this.applyTypefaces();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the cache when the view is torn down.
        this.refresh();
    }

    @Override
    public void refresh() {
        if(this.cache != null) {
            this.cache.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads bold, semibold and regular faces from the app's assets on each call; it needs every
     * label, field and button from bindViews to be assigned already.
     */
    public final void applyTypefaces() {
        Context context = this.getContext();
        Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");

        this.headerLabel.setTypeface(boldTypeface);

        this.unsubscribeButton.setTypeface(boldTypeface);
        context = this.getContext();
        Typeface semiboldTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");

        this.warningLabel.setTypeface(semiboldTypeface);

        this.passwordLabel.setTypeface(semiboldTypeface);
        context = this.getContext();
        Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");

        this.passwordField.setTypeface(regularTypeface);

        this.messageLabel.setTypeface(regularTypeface);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats that branch as ending.
        throw (T) thrown;
    }
}
