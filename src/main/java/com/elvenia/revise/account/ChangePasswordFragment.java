/*
 * Screen that lets a signed-in user change their password. When its view is built it reads the
 * session from MainActivity, sets up three masked entry fields with show/hide toggles, and sends
 * the change through UserApi. A tap on confirm runs local checks in a fixed order, and only when
 * all pass does it show the loading dialog and make the request; each failed check ends in a
 * toast. The reply arrives in handleChangeResponse, which closes the dialog, goes back on success,
 * toasts known errors, and for an invalid or expired access token renews the session and runs the
 * whole submission again. bindViews fills the view fields, so the other methods assume
 * onCreateView has already run.
 */
package com.elvenia.revise.account;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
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
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.support.PasswordValidator;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and session are held in late-set fields. Reading one before onCreateView or bindViews has
 * set it throws an uninitialized-property exception naming the field, not a plain
 * NullPointerException.
 */
public final class ChangePasswordFragment extends BaseFragment {
    /**
     * Session read from MainActivity in onCreateView; submitPasswordChange takes the uid and
     * access token from it when it sends the request.
     */
    private AuthSession member;
    /**
     * Built in onCreateView with the please-wait text. It is shown just before the request and
     * dismissed first thing in handleChangeResponse.
     */
    private LoadingDialog progressDialog;
    private HashMap viewCache;
    private ImageView backButton;
    private TextView headerLabel;
    private TextView changePwdMessageLabel;
    private TextView currentPwdLabel;
    private EditText currentPwdInput;
    private ImageView currentPwdCheckButton;
    private TextView newPwdLabel;
    private TextView passwordInfoLabel;
    private EditText newPwdInput;
    private ImageView newPwdCheckButton;
    private TextView confirmPwdLabel;
    private EditText confirmPwdInput;
    private ImageView confirmPwdCheckButton;
    private Button confirmButton;

    /**
     * Flips the confirm field between masked and plain. If its transformation is not the shared
     * instance from PasswordTransformationMethod.getInstance, it sets that instance; otherwise it
     * sets null. For example, a field showing plain text (null method) is masked on the first tap
     * and unmasked on the second.
     */
    private void toggleConfirmPwdVisibility() {
        EditText confirmPwdEntry = ChangePasswordFragment.this.confirmPwdInput;
        if (confirmPwdEntry == null) {
            // throwUninitializedPropertyAccessException always throws, so the throw null after it
            // is never reached; the same pair guards each late-set field read below.
            Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
            throw null;
        }
        PasswordTransformationMethod passwordTransformation = PasswordTransformationMethod.getInstance();
        // areEqual is null-safe, so a field with no transformation method compares unequal and
        // takes the masking branch.
        if (!Intrinsics.areEqual(confirmPwdEntry.getTransformationMethod(), passwordTransformation)) {
            EditText confirmPwdHide = ChangePasswordFragment.this.confirmPwdInput;
            if (confirmPwdHide == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
                throw null;
            }
            confirmPwdHide.setTransformationMethod(passwordTransformation);
        } else {
            EditText confirmPwdShow = ChangePasswordFragment.this.confirmPwdInput;
            if (confirmPwdShow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
                throw null;
            }
            // A null transformation shows the raw characters.
            confirmPwdShow.setTransformationMethod(null);
        }
    }

    /**
     * Same toggle as for the confirm field, applied to the current-password entry; bindViews
     * attaches it to that field's eye button.
     */
    private void toggleCurrentPwdVisibility() {
        EditText currentPwdEntry = ChangePasswordFragment.this.currentPwdInput;
        if (currentPwdEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
            throw null;
        }
        PasswordTransformationMethod passwordTransformation = PasswordTransformationMethod.getInstance();
        if (!Intrinsics.areEqual(currentPwdEntry.getTransformationMethod(), passwordTransformation)) {
            EditText currentPwdHide = ChangePasswordFragment.this.currentPwdInput;
            if (currentPwdHide == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
                throw null;
            }
            currentPwdHide.setTransformationMethod(passwordTransformation);
        } else {
            EditText currentPwdShow = ChangePasswordFragment.this.currentPwdInput;
            if (currentPwdShow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
                throw null;
            }
            currentPwdShow.setTransformationMethod(null);
        }
    }

    /**
     * Same toggle again, for the new-password entry.
     */
    private void toggleNewPwdVisibility() {
        EditText newPwdEntry = ChangePasswordFragment.this.newPwdInput;
        if (newPwdEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
            throw null;
        }
        PasswordTransformationMethod passwordTransformation = PasswordTransformationMethod.getInstance();
        if (!Intrinsics.areEqual(newPwdEntry.getTransformationMethod(), passwordTransformation)) {
            EditText newPwdHide = ChangePasswordFragment.this.newPwdInput;
            if (newPwdHide == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                throw null;
            }
            newPwdHide.setTransformationMethod(passwordTransformation);
        } else {
            EditText newPwdShow = ChangePasswordFragment.this.newPwdInput;
            if (newPwdShow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                throw null;
            }
            newPwdShow.setTransformationMethod(null);
        }
    }

    /**
     * Loads three Montserrat weights from the app assets. Bold goes on the header and the confirm
     * button, semibold on the three field labels, and regular on the message, the three entries
     * and the password info text. It needs an attached context and every view field bound. It runs
     * at the end of bindViews and again from onCreateView; called before binding, it throws naming
     * the first unset field.
     */
    public final void applyTypefaces() {
        Context context = getContext();
        if (context == null) {
            // throwNpe raises a NullPointerException when the fragment has no context, that is,
            // when it is not attached.
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        AssetManager assets = context.getAssets();
        // A new Typeface is created from the asset on each call; nothing is kept between calls.
        Typeface bold = Typeface.createFromAsset(assets, "Montserrat-Bold.otf");
        TextView headerText = ChangePasswordFragment.this.headerLabel;
        if (headerText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblHeader");
            throw null;
        }
        headerText.setTypeface(bold);
        Button confirm = ChangePasswordFragment.this.confirmButton;
        if (confirm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnConfirm");
            throw null;
        }
        confirm.setTypeface(bold);
        Context context2 = getContext();
        if (context2 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.checkExpressionValueIsNotNull(context2, "context!!");
        AssetManager assets2 = context2.getAssets();
        Typeface semibold = Typeface.createFromAsset(assets2, "Montserrat-SemiBold.otf");
        TextView newpwd = ChangePasswordFragment.this.newPwdLabel;
        if (newpwd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblNewPwd");
            throw null;
        }
        newpwd.setTypeface(semibold);
        TextView currentpwd = ChangePasswordFragment.this.currentPwdLabel;
        if (currentpwd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblCurrentPwd");
            throw null;
        }
        currentpwd.setTypeface(semibold);
        TextView confirmpwd = ChangePasswordFragment.this.confirmPwdLabel;
        if (confirmpwd == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblConfirmPwd");
            throw null;
        }
        confirmpwd.setTypeface(semibold);
        Context context3 = getContext();
        if (context3 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.checkExpressionValueIsNotNull(context3, "context!!");
        AssetManager assets3 = context3.getAssets();
        Typeface regular = Typeface.createFromAsset(assets3, "Montserrat-Regular.otf");
        TextView message2 = ChangePasswordFragment.this.changePwdMessageLabel;
        if (message2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblChangePwdMessage");
            throw null;
        }
        message2.setTypeface(regular);
        EditText newPwdEntry = ChangePasswordFragment.this.newPwdInput;
        if (newPwdEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
            throw null;
        }
        newPwdEntry.setTypeface(regular);
        EditText confirmPwdEntry = ChangePasswordFragment.this.confirmPwdInput;
        if (confirmPwdEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
            throw null;
        }
        confirmPwdEntry.setTypeface(regular);
        EditText currentPwdEntry = ChangePasswordFragment.this.currentPwdInput;
        if (currentPwdEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
            throw null;
        }
        currentPwdEntry.setTypeface(regular);
        TextView passwordInfo = ChangePasswordFragment.this.passwordInfoLabel;
        if (passwordInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblPasswordInfo");
            throw null;
        }
        passwordInfo.setTypeface(regular);
    }

    /**
     * Looks up each child view by id in the inflated layout and stores it in its field. It
     * attaches the listeners: the shared BackClickListener on back, the three eye buttons to their
     * toggles, and confirm to submitPasswordChange. The parameter must be a view inflated from
     * fragment_changepassword: a missing id makes checkExpressionValueIsNotNull throw, and a view
     * of another type fails the cast.
     */
    public final void bindViews(View rootView) {
        Intrinsics.checkParameterIsNotNull(rootView, "view");
        View backView = rootView.findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(backView, "view.findViewById(R.id.btnBack)");
        backButton = (ImageView) backView;
        ImageView back = ChangePasswordFragment.this.backButton;
        if (back == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
            throw null;
        }
        // The shared listener goes back through the MainActivity instance rather than through this
        // fragment.
        back.setOnClickListener(BackClickListener.instance);
        View headerView = rootView.findViewById(R.id.lblHeader);
        Intrinsics.checkExpressionValueIsNotNull(headerView, "view.findViewById(R.id.lblHeader)");
        headerLabel = (TextView) headerView;
        View foundView = rootView.findViewById(R.id.lblChangePwdMessage);
        Intrinsics.checkExpressionValueIsNotNull(foundView, "view.findViewById(R.id.lblChangePwdMessage)");
        changePwdMessageLabel = (TextView) foundView;
        foundView = rootView.findViewById(R.id.lblCurrentPwd);
        Intrinsics.checkExpressionValueIsNotNull(foundView, "view.findViewById(R.id.lblCurrentPwd)");
        currentPwdLabel = (TextView) foundView;
        foundView = rootView.findViewById(R.id.btnCurrentPwdCheck);
        Intrinsics.checkExpressionValueIsNotNull(foundView, "view.findViewById(R.id.btnCurrentPwdCheck)");
        currentPwdCheckButton = (ImageView) foundView;
        ImageView checkButton = ChangePasswordFragment.this.currentPwdCheckButton;
        if (checkButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnCurrentPwdCheck");
            throw null;
        }
        // Each listener calls back into this fragment, so a toggle acts on whichever entry field
        // is bound when the tap happens.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ChangePasswordFragment.this.toggleCurrentPwdVisibility();
            }
        });
        View childView = rootView.findViewById(R.id.textCurrentPwd);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.textCurrentPwd)");
        currentPwdInput = (EditText) childView;
        childView = rootView.findViewById(R.id.lblNewPwd);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.lblNewPwd)");
        newPwdLabel = (TextView) childView;
        childView = rootView.findViewById(R.id.lblPasswordInfo);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.lblPasswordInfo)");
        passwordInfoLabel = (TextView) childView;
        childView = rootView.findViewById(R.id.textNewPwd);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.textNewPwd)");
        newPwdInput = (EditText) childView;
        childView = rootView.findViewById(R.id.btnNewPwdcheck);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.btnNewPwdcheck)");
        newPwdCheckButton = (ImageView) childView;
        checkButton = ChangePasswordFragment.this.newPwdCheckButton;
        if (checkButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnNewPwdCheck");
            throw null;
        }
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ChangePasswordFragment.this.toggleNewPwdVisibility();
            }
        });
        childView = rootView.findViewById(R.id.lblConfirmPwd);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.lblConfirmPwd)");
        confirmPwdLabel = (TextView) childView;
        childView = rootView.findViewById(R.id.textConfirmPwd);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.textConfirmPwd)");
        confirmPwdInput = (EditText) childView;
        childView = rootView.findViewById(R.id.btnConfirmPwdCheck);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.btnConfirmPwdCheck)");
        confirmPwdCheckButton = (ImageView) childView;
        checkButton = ChangePasswordFragment.this.confirmPwdCheckButton;
        if (checkButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnConfirmPwdCheck");
            throw null;
        }
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ChangePasswordFragment.this.toggleConfirmPwdVisibility();
            }
        });
        childView = rootView.findViewById(R.id.btnConfirm);
        Intrinsics.checkExpressionValueIsNotNull(childView, "view.findViewById(R.id.btnConfirm)");
        confirmButton = (Button) childView;
        Button confirm = ChangePasswordFragment.this.confirmButton;
        if (confirm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnConfirm");
            throw null;
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ChangePasswordFragment.this.submitPasswordChange();
            }
        });
        // Fonts are applied only after every label, entry and button field above has been
        // assigned.
        applyTypefaces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        View mview = inflater.inflate(R.layout.fragment_changepassword, parent, false);
        // Without a member the screen cannot be built at all, because throwNpe fires before the
        // layout is bound.
        AuthSession session = MainActivity.Companion.getMember();
        if (session == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            member = session;
            Context context = ChangePasswordFragment.this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                context.getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
                context = ChangePasswordFragment.this.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                    String waitMessage = getString(R.string.msg_plswaitprocessing);
                    Intrinsics.checkExpressionValueIsNotNull(waitMessage, "getString(R.string.msg_plswaitprocessing)");
                    // Built once per view creation and reused for every submission from this
                    // screen.
                    progressDialog = new LoadingDialog(context, waitMessage);
                    context = ChangePasswordFragment.this.getContext();
                    if (context == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else {
                        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                        new ConfirmDialog(context);
                        Intrinsics.checkExpressionValueIsNotNull(mview, "view");
                        // Views must be bound before anything reads the late-set fields.
                        bindViews(mview);
                        applyTypefaces();
                        return mview;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the framework has torn the view down.
        refresh();
    }

    // Drops the cached view lookups.
    @Override
    public void refresh() {
        // A null map means nothing was cached, so there is nothing to clear.
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks the three entries in order and stops at the first failure with a toast. An empty
     * current, new or confirm field gives the required-fields message. A new value that differs
     * from the confirm value gives the mismatch message. A new value under six characters, or one
     * rejected by PasswordValidator, gives the wrong-characters message. Only when all checks pass
     * does it show the loading dialog and call UserApi.changePassword, whose reply goes to
     * handleChangeResponse. Text is read fresh from the fields on each call, which lets the
     * token-renewal retry reuse what is typed.
     */
    public final void submitPasswordChange() {
        EditText currentEntry = ChangePasswordFragment.this.currentPwdInput;
        if (currentEntry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
            throw null;
        } else {
            CharSequence text = currentEntry.getText();
            Intrinsics.checkExpressionValueIsNotNull(text, "textCurrentPwd.text");
            boolean hasCurrent;
            Context context;
            // Only emptiness is checked: a field holding just spaces counts as filled, and its
            // text is sent as typed.
            if (text.length() > 0) {
                hasCurrent = true;
            } else {
                hasCurrent = false;
            }

            if (hasCurrent) {
                EditText entry = ChangePasswordFragment.this.newPwdInput;
                if (entry == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                    throw null;
                } else {
                    text = entry.getText();
                    Intrinsics.checkExpressionValueIsNotNull(text, "textNewPwd.text");
                    boolean hasNew;
                    if (text.length() > 0) {
                        hasNew = true;
                    } else {
                        hasNew = false;
                    }

                    if (hasNew) {
                        entry = ChangePasswordFragment.this.confirmPwdInput;
                        if (entry == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
                            throw null;
                        } else {
                            text = entry.getText();
                            Intrinsics.checkExpressionValueIsNotNull(text, "textConfirmPwd.text");
                            boolean hasConfirm;
                            if (text.length() > 0) {
                                hasConfirm = true;
                            } else {
                                hasConfirm = false;
                            }

                            if (hasConfirm) {
                                entry = ChangePasswordFragment.this.newPwdInput;
                                if (entry == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                                    throw null;
                                }

                                // Converted to String so the comparison below is on the characters
                                // alone.
                                String newPassword = entry.getText().toString();
                                entry = ChangePasswordFragment.this.confirmPwdInput;
                                if (entry == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("textConfirmPwd");
                                    throw null;
                                }

                                // Exact, case-sensitive comparison; for example, "Secret1" and
                                // "secret1" take the mismatch branch.
                                if (Intrinsics.areEqual(newPassword, entry.getText().toString())) {
                                    entry = ChangePasswordFragment.this.newPwdInput;
                                    if (entry == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                                        throw null;
                                    }

                                    // Length is counted in UTF-16 chars. For example, "abc12" has
                                    // 5, so the validator is skipped and control lands on the
                                    // wrong-characters toast below.
                                    if (entry.getText().toString().length() >= 6) {
                                        PasswordValidator validator = PasswordValidator.INSTANCE;
                                        entry = ChangePasswordFragment.this.newPwdInput;
                                        if (entry == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                                            throw null;
                                        }

                                        // Further rules live in PasswordValidator. A false result
                                        // falls out of both ifs to the same wrong-characters toast
                                        // as a too-short value.
                                        boolean valid = validator.isValidPassword(entry.getText().toString());
                                        if (valid) {
                                            Dialog dialog = ChangePasswordFragment.this.progressDialog;
                                            if (dialog == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
                                                throw null;
                                            }

                                            // Shown before the call so the user sees progress;
                                            // handleChangeResponse is the only place that
                                            // dismisses it.
                                            dialog.show();
                                            UserApi.Companion api = UserApi.companion;
                                            context = ChangePasswordFragment.this.getContext();
                                            if (context == null) {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            }

                                            Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                                            AuthSession session = ChangePasswordFragment.this.member;
                                            if (session == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("member");
                                                throw null;
                                            }

                                            String uid = session.getUid();
                                            session = ChangePasswordFragment.this.member;
                                            if (session == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("member");
                                                throw null;
                                            }

                                            String accessToken = session.getAccessToken();
                                            entry = ChangePasswordFragment.this.currentPwdInput;
                                            if (entry == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("textCurrentPwd");
                                                throw null;
                                            }

                                            String currentPassword = entry.getText().toString();
                                            entry = ChangePasswordFragment.this.newPwdInput;
                                            if (entry == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("textNewPwd");
                                                throw null;
                                            }

                                            // The current password is sent along with the new one,
                                            // and the uid and access token come from the session.
                                            // The callback's Void result is not used, so it
                                            // returns null.
                                            api.changePassword(context, uid, accessToken, currentPassword, entry.getText().toString(), new DataCallback() {
                                                @Override
                                                public Void onData(ApiRequest request) {
                                                    Intrinsics.checkParameterIsNotNull(request, "request");
                                                    handleChangeResponse(request);
                                                    return null;
                                                }
                                            });
                                            // Returning here keeps the request path away from the
                                            // wrong-characters toast that follows the ifs.
                                            return;
                                        }
                                    }

                                    // Reached when the new value is shorter than six characters or
                                    // the validator rejects it.
                                    context = ChangePasswordFragment.this.getContext();
                                    Toast.makeText(context, this.getString(R.string.error_passwordwrongchars), Toast.LENGTH_LONG).show();
                                } else {
                                    context = ChangePasswordFragment.this.getContext();
                                    Toast.makeText(context, this.getString(R.string.error_passwordmismatch), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                context = ChangePasswordFragment.this.getContext();
                                Toast.makeText(context, this.getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        context = ChangePasswordFragment.this.getContext();
                        Toast.makeText(context, this.getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                context = ChangePasswordFragment.this.getContext();
                Toast.makeText(context, this.getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Handles the change-password reply. A 200 code toasts success and goes back. Any other code
     * reads the error object and either toasts a message or, for an invalid or expired access
     * token, renews the session and resubmits. A request with no response object gets the generic
     * unexpected-error toast. A JSONException thrown while reading the error is rethrown unchecked
     * through sneakyThrow.
     */
    public final void handleChangeResponse(ApiRequest request) {
        try {
            Intrinsics.checkParameterIsNotNull(request, "request");
            // A reply to a screen that is gone, e.g. made again after a theme change, has nothing
            // left to show or dismiss.
            if (!isAdded()) {
                return;
            }
            Dialog dialog = ChangePasswordFragment.this.progressDialog;
            if (dialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("customProgressDialog");
                throw null;
            } else {
                // The dialog is dismissed before the outcome is examined, so it closes on every
                // path of a shown screen, including the retry path.
                dialog.dismiss();
                Context context;
                String message;
                if (request.getResponse() != null) {
                    ResponseObject response = request.getResponse();
                    if (response == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    // Only 200 counts as success; for example, a 201 or 204 goes on to error
                    // parsing.
                    if (response.getResponseCode() == 200) {
                        Context toastContext = ChangePasswordFragment.this.getContext();
                        Toast.makeText(toastContext, ChangePasswordFragment.this.getString(R.string.msg_passwordchanged), Toast.LENGTH_SHORT).show();
                        MainActivity activity = BaseFragment.companion.getActivity();
                        if (activity == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        // Leaves this screen after the success toast has been queued.
                        activity.onBackPressed();
                        return;
                    }

                    ErrorResponse.ErrorResponseParser parser = ErrorResponse.Companion;
                    response = request.getResponse();
                    if (response == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    // The reply body is passed to the parser as JSON, and errorOf picks out its
                    // error object.
                    JSONObject result = response.getJsonResult();

                    // A reply with no "error" object, as from a failing server, reads as an empty
                    // error and so ends in the unexpected-error toast.
                    JSONObject errorObject = parser.errorOf(result);
                    Intrinsics.checkExpressionValueIsNotNull(errorObject, "request.responseObject!!\u2026!!.getJSONObject(\"error\")");
                    ErrorResponse error = parser.parse(errorObject);
                    // Error codes are compared as exact strings. "password-invalid" and
                    // "email-or-password-invalid" give the invalid-password toast, and
                    // "access-token-invalid" or "access-token-expired" skip this block and renew
                    // the session. Any other code, including a null one, gives the
                    // unexpected-error toast.
                    if (!Intrinsics.areEqual(error.getErrorCode(), "access-token-invalid") && !Intrinsics.areEqual(error.getErrorCode(), "access-token-expired")) {
                        if (!Intrinsics.areEqual(error.getErrorCode(), "email-or-password-invalid") && !Intrinsics.areEqual(error.getErrorCode(), "password-invalid")) {
                            context = ChangePasswordFragment.this.getContext();
                            message = ChangePasswordFragment.this.getString(R.string.error_unexpected);
                        } else {
                            context = ChangePasswordFragment.this.getContext();
                            message = ChangePasswordFragment.this.getString(R.string.error_passwordinvalid);
                        }

                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    MainActivity activity = BaseFragment.companion.getActivity();
                    if (activity == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    // Retry the change once the session has been renewed.
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            // The retry runs every check again against the current field contents
                            // and shows the dialog again. If the token is rejected once more, this
                            // renew-and-retry path runs again.
                            submitPasswordChange();
                            return null;
                        }
                    });
                } else {
                    // A request with no response object gets the generic message.
                    context = ChangePasswordFragment.this.getContext();
                    message = ChangePasswordFragment.this.getString(R.string.error_unexpected);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw only tells the compiler that this path ends.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
