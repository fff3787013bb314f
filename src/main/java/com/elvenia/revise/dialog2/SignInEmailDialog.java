/*
 * Full-screen dialog that collects an email and password and hands them to a DetailCallback for
 * sign-in. The constructor configures the window and creates one ForgotPasswordDialog for reuse.
 * It then calls bindViews, which looks up each view it needs, wires the click handlers and finally
 * calls applyTypefaces, so fonts are set only after the view fields are filled. A sign-in tap runs
 * attemptSignIn through the static callAttemptSignIn, which checks for a non-empty email, a
 * non-empty password and a valid email format, in that order, before calling the callback. After a
 * forwarded attempt the dialog closes only when the callback calls onDone, and clearPassword lets
 * the caller empty the password field.
 */
package com.elvenia.revise.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.DetailCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.model.Plan;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog3.LoadingDialog;

import kotlin.jvm.internal.Intrinsics;

public final class SignInEmailDialog extends Dialog {

    public SignInEmailDialog(Context context, DetailCallback detailcallback) {
        //DetailCallback is Email PW
        super(context, R.style.AppTheme);
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.detailCallback = detailcallback;
        Plan plan = Plan.TRIAL;
        // The title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_signin_email);

        // MATCH_PARENT makes the window fill the screen. ADJUST_RESIZE shrinks the layout when the
        // soft keyboard opens so the fields stay reachable, and the null drawable removes the
        // window's default background.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.getWindow().setBackgroundDrawable(null);
        // The back key cancels the dialog, but taps outside it are ignored, so a stray touch
        // cannot throw away typed input.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.getWindow().setWindowAnimations(R.style.SlideStyle);
        Country.Companion.loadCountries(context);
        String message = context.getString(R.string.msg_plswaitregistering);
        Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.string.msg_plswaitregistering)");
        LoadingDialog loadingDialog = new LoadingDialog(context, message);
        // Created once here and returned by getForgotPasswordDialog, so each forgot-password tap
        // shows this same instance.
        this.forgotPasswordDialog = new ForgotPasswordDialog(context);
        String[] grades = context.getResources().getStringArray(R.array.grades);
        Intrinsics.checkExpressionValueIsNotNull(grades, "context.resources.getStringArray(R.array.grades)");

        // Must follow setContentView, because bindViews searches the inflated layout and its null
        // checks throw on any view that is not found.
        this.bindViews();
    }

    /**
     * Each lookup passes through checkExpressionValueIsNotNull, which throws IllegalStateException
     * when an id is missing from popup_signin_email. A layout change that drops one of these views
     * therefore fails at construction rather than later on a click.
     */
    private final void bindViews() {
        View view = this.getWindow().findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnBack)");
        this.backButton = (ImageView)view;
        ImageView imageView = this.backButton;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
            throw null;
        }
        // The back button uses plain dismiss, so detailCallback is not told that the user left.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SignInEmailDialog.this.dismiss();
            }
        });
        view = this.getWindow().findViewById(R.id.lblEmail);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblEmail)");
        this.emailLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.lblPassword);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblPassword)");
        this.passwordLabel = (TextView)view;
        view = this.getWindow().findViewById(R.id.textEmail);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.textEmail)");
        this.emailField = (EditText)view;
        view = this.getWindow().findViewById(R.id.textPassword);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.textPassword)");
        this.passwordField = (EditText)view;
        view = this.getWindow().findViewById(R.id.btnPasscheck);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnPasscheck)");
        this.passwordToggle = (ImageView)view;
        imageView = this.passwordToggle;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnPasscheck");
            throw null;
        }
        // The toggle and sign-in handlers reach the private methods through the static call
        // helpers defined further down.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SignInEmailDialog.callTogglePasswordVisibility(SignInEmailDialog.this);
            }
        });
        view = this.getWindow().findViewById(R.id.btnSignIn);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnSignIn)");
        this.signInButton = (TextView)view;
        TextView textView = this.signInButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSignIn");
            throw null;
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                SignInEmailDialog.callAttemptSignIn(SignInEmailDialog.this);
            }
        });
        view = this.getWindow().findViewById(R.id.btnForgetPassword);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnForgetPassword)");
        this.forgotPasswordButton = (TextView)view;
        textView = this.forgotPasswordButton;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnForgetPassword");
            throw null;
        } else {
            // clearEmail runs before every show because the same ForgotPasswordDialog instance is
            // reused across taps.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    SignInEmailDialog.this.getForgotPasswordDialog().clearEmail();
                    SignInEmailDialog.this.getForgotPasswordDialog().show();
                }
            });
            // Runs last because applyTypefaces reads every view field assigned above and throws
            // UninitializedPropertyAccessException on any that is still null.
            this.applyTypefaces();
        }
    }

    /**
     * Loads Montserrat fonts from the app assets on each call: Bold for the sign-in and
     * forgot-password buttons, SemiBold for the two labels and Regular for both input fields.
     * Typeface.createFromAsset throws a RuntimeException when an asset file is missing. A null
     * view field stops the chain with UninitializedPropertyAccessException before the later views
     * are styled.
     */
    private final void applyTypefaces() {
        Context context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
        TextView textView = this.signInButton;
        if (textView != null) {
            textView.setTypeface(bold);
            textView = this.forgotPasswordButton;
            if (textView != null) {
                textView.setTypeface(bold);
                context = this.getContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                Typeface semiBold = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");
                textView = this.emailLabel;
                if (textView != null) {
                    textView.setTypeface(semiBold);
                    textView = this.passwordLabel;
                    if (textView != null) {
                        textView.setTypeface(semiBold);
                        context = this.getContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "context");
                        Typeface regular = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
                        EditText editText = this.emailField;
                        if (editText != null) {
                            editText.setTypeface(regular);
                            editText = this.passwordField;
                            if (editText != null) {
                                editText.setTypeface(regular);
                                context = this.getContext();
                                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                                Typeface italic = Typeface.createFromAsset(context.getAssets(), "Montserrat-Italic.otf");
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("textEmail");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("lblPassword");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("lblEmail");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnForgetPassword");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("btnSignIn");
            throw null;
        }
    }

    /**
     * Validates the input and, if it passes, forwards it to detailCallback. The checks stop at the
     * first failure with a short toast: an empty email, then an empty password, then
     * PasswordValidator.isValidEmail. Nothing is trimmed, so an email of three spaces has length
     * 3, passes the first check and is left to isValidEmail. A fresh ProfileInfo replaces account
     * on each attempt, so no earlier email carries over.
     */
    private final void attemptSignIn() {
        this.account = new ProfileInfo();
        ProfileInfo profile = this.account;
        if (profile != null) {
            EditText field = this.emailField;
            if (field != null) {
                profile.setEmail(field.getText().toString());
                profile = this.account;
                if (profile != null) {
                    if(profile.getEmail().length() != 0){
                        field = this.passwordField;
                        if (field != null) {
                            // The password is never stored in the ProfileInfo. It is read again
                            // later and passed to onDetail as a separate argument.
                            if(field.getText().toString().length() != 0){
                                PasswordValidator validator = PasswordValidator.INSTANCE;
                                ProfileInfo current = this.account;
                                if (current != null) {
                                    String email = current.getEmail();
                                    if (validator.isValidEmail(email)) {

                                        // With no detailCallback, input that passed validation is
                                        // dropped without a toast and the dialog stays open.
                                        if(detailCallback != null){
                                            ProfileInfo signInProfile = this.account;
                                            String pw = "";
                                            if (signInProfile != null) {
                                                field = this.passwordField;
                                                if (field != null) {
                                                    pw = field.getText().toString();
                                                    // The dialog is not dismissed here. It stays open
                                                    // until the callback invokes onDone, and if onDone
                                                    // is never called it stays open.
                                                    this.detailCallback.onDetail(signInProfile, pw, new DoneCallback() {
                                                        @Override
                                                        public Void onDone() {
                                                            SignInEmailDialog.this.dismiss();
                                                            return null;
                                                        }
                                                    });
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getContext(), getContext().getString(R.string.error_invalidemail), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                            throw null;
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.msg_noemail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("textEmail");
                throw null;
            }
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Flips masking by comparing the current transformation with the shared
     * PasswordTransformationMethod instance. If the field holds that instance, setting null
     * reveals the text; otherwise the mask is applied. A field masked by any other
     * PasswordTransformationMethod object is treated as unmasked, so the first tap masks it again
     * instead of revealing it.
     */
    private final void togglePasswordVisibility() {
        EditText field = this.passwordField;
        if (field != null) {
            if (!Intrinsics.areEqual(field.getTransformationMethod(), PasswordTransformationMethod.getInstance())) {
                field = this.passwordField;
                if (field != null) {
                    field.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                    throw null;
                }
            } else {
                field = this.passwordField;
                if (field != null) {
                    field.setTransformationMethod(null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                    throw null;
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("textPassword");
            throw null;
        }
    }
    /**
     * The view fields are filled by bindViews during construction and are null before that point.
     */
    public ImageView backButton;
    public TextView emailLabel;
    public TextView passwordLabel;
    public EditText emailField;
    public EditText passwordField;
    public ImageView passwordToggle;
    public TextView signInButton;
    public TextView forgotPasswordButton;
    /**
     * Rebuilt on every sign-in attempt and holds the email entered for that attempt.
     */
    private ProfileInfo account;
    /**
     * May be null. In that case attemptSignIn still validates the input but forwards nothing.
     */
    private final DetailCallback detailCallback;
    private ForgotPasswordDialog forgotPasswordDialog;

    /**
     * Static entry point the sign-in click listener uses to reach the private attemptSignIn;
     * callTogglePasswordVisibility below does the same for the toggle.
     */
    public static final void callAttemptSignIn(SignInEmailDialog dialog) {
        dialog.attemptSignIn();
    }

    public static final void callTogglePasswordVisibility(SignInEmailDialog dialog) {
        dialog.togglePasswordVisibility();
    }

    /**
     * Empties the password field so a caller can reset the input between attempts. It throws if
     * passwordField is unset, but the constructor always fills it through bindViews.
     */
    public final void clearPassword() {
        EditText field = this.passwordField;
        if (field != null) {
            field.setText("");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("textPassword");
            throw null;
        }
    }

    /**
     * Returns the single instance built in the constructor. The forgot-password handler uses it
     * for both clearEmail and show.
     */
    public final ForgotPasswordDialog getForgotPasswordDialog() {
        return this.forgotPasswordDialog;
    }
}
