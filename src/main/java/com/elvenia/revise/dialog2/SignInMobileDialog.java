/*
 * Presents a full-screen sign-in form for a country calling code, a mobile number and a password,
 * and hands valid input to a DetailCallback. The constructor inflates the layout and loads the
 * country list. bindViews then looks up the views, wires the back, country-code, show-password and
 * sign-in clicks, and sets fonts, so the view fields are set before any click can run. The country
 * picker writes the chosen calling code into the country-code button, and signIn reads that
 * button's text and the two fields into a fresh ProfileInfo. The dialog closes on the back button
 * or when the callback signals completion through its DoneCallback.
 */
package com.elvenia.revise.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.DetailCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;
import com.elvenia.revise.model.Country;
import com.elvenia.revise.model.Plan;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.support.PasswordValidator;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class SignInMobileDialog extends Dialog {
    /**
     * Rebuilt on each sign-in attempt from the current field values; it is the object handed to
     * the callback.
     */
    private ProfileInfo pendingRequest;
    /**
     * Index into countries of the last country picked in showCountryPicker.
     */
    private int selectedIndex;
    /**
     * Receives the request and the password on a valid sign-in; if it is null, signIn returns
     * after validation passes and does nothing more.
     */
    private final DetailCallback callback;
    public ImageView backButton;
    public TextView mobileLabel;
    public TextView passwordLabel;
    /**
     * Serves as both display and storage for the chosen calling code: its text is what signIn
     * copies into the request.
     */
    public TextView countryCodeButton;
    public EditText mobileField;
    public EditText passwordField;
    public ImageView passwordCheckButton;
    public TextView signInButton;
    /**
     * Replaced in the constructor by the loaded list; the picker adds its rows in this list's
     * order, so a picked index maps straight back into it.
     */
    private ArrayList<Country> countries = new ArrayList<>();

    /**
     * Builds the whole dialog eagerly: window setup, country loading and view binding all happen
     * here, so the dialog is ready before show().
     */
    public SignInMobileDialog(Context context, DetailCallback callback) {
        super(context, R.style.AppTheme);
        // It has to be requested before setContentView, otherwise the window rejects it.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.callback = callback;
        Plan plan = Plan.TRIAL;

        // The layout must be set before bindViews, which looks the views up through the window.
        this.setContentView(R.layout.popup_signin_mobile);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // SOFT_INPUT_ADJUST_RESIZE shrinks the layout so the keyboard does not cover
        // the input fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A null background removes the theme's window background, leaving only what the layout
        // draws.
        this.getWindow().setBackgroundDrawable(null);
        // Touches outside do not close it, but the system back action still does because
        // cancelable is true.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.getWindow().setWindowAnimations(R.style.SlideStyle);
        // Loaded once per dialog; the picker reuses this list every time it opens.
        this.countries = Country.Companion.loadCountries(context);
        String diaMsg = context.getString(R.string.msg_plswaitregistering);
        Intrinsics.checkExpressionValueIsNotNull(diaMsg, "context.getString(R.string.msg_plswaitregistering)");
        new LoadingDialog(context, diaMsg);
        Intrinsics.checkExpressionValueIsNotNull(context.getResources().getStringArray(R.array.grades), "context.resources.getStringArray(R.array.grades)");
        // Runs last because it needs the content view already in place.
        this.bindViews();
    }

    /**
     * Validates the form and, on success, passes the request to the callback. Every failed check
     * falls through to the same msg_nophone toast: an empty mobile number, an empty password, or a
     * number that PasswordValidator.isValidPhone rejects. For example, a filled number with an
     * empty password still shows the no-phone message. The dialog is not dismissed here; it waits
     * for the callback's DoneCallback.
     */
    private final void signIn() {
        // A new ProfileInfo each time, so values from an earlier attempt never carry over.
        ProfileInfo request = this.pendingRequest = new ProfileInfo();
        if (request != null) {
            TextView countryCode = this.countryCodeButton;
            if (countryCode != null) {
                // The calling code comes from the button text, which the picker sets; if no
                // country was picked, it is whatever text the button already shows.
                request.setCountryCode(countryCode.getText().toString());
                request = this.pendingRequest;
                if (request != null) {
                    EditText field = this.mobileField;
                    if (field != null) {
                        request.setPhoneNumber(field.getText().toString());
                        request = this.pendingRequest;
                        if (request != null) {
                            CharSequence text = request.getPhoneNumber();
                            // An empty number skips every later check and lands on the toast
                            // below.
                            if (text.length() != 0) {
                                field = this.passwordField;
                                if (field != null) {
                                    text = field.getText().toString();
                                    // An empty password also drops out to that same toast.
                                    if (text.length() != 0) {
                                        PasswordValidator validator = PasswordValidator.INSTANCE;
                                        ProfileInfo pending = this.pendingRequest;
                                        if (pending != null) {
                                            // Only the phone number goes through the validator;
                                            // the password is passed on as typed.
                                            if (validator.isValidPhone(pending.getPhoneNumber())) {
                                                DetailCallback detailCallback = this.callback;
                                                // With no callback, valid input is ignored and the
                                                // dialog stays open.
                                                if (detailCallback != null) {
                                                    pending = this.pendingRequest;
                                                    if (pending != null) {
                                                        EditText passwordInput = this.passwordField;
                                                        if (passwordInput != null) {
                                                            // The password goes to the callback as a separate
                                                            // argument and is never stored in the request; the
                                                            // callback decides when to call onDone.
                                                            detailCallback.onDetail(pending, passwordInput.getText().toString(), new DoneCallback() {
                                                                public Void onDone() {
                                                                    // Closing happens only through this completion path,
                                                                    // so the form stays open until the callback calls
                                                                    // onDone.
                                                                    SignInMobileDialog.this.dismiss();
                                                                    return null;
                                                                }
                                                            });
                                                            return;
                                                        }

                                                        Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                                                        throw null;
                                                    }

                                                    Intrinsics.throwNpe();
                                                    throw null;
                                                }
                                                return;
                                            }
                                        } else {
                                            Intrinsics.throwNpe();
                                            throw null;
                                        }
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                                    throw null;
                                }
                            }

                            // Reached by every failed validation branch above, not only by the
                            // empty-number case.
                            Toast.makeText(this.getContext(), this.getContext().getString(R.string.msg_nophone), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("textMobile");
                        throw null;
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
                throw null;
            }
        }

        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Looks up each view by id through the window, stores it in its field and attaches click
     * handlers in one pass. Each else branch throws UninitializedPropertyAccessException, naming
     * the view's id, if its field is null. Typefaces are applied only at the end, once every field
     * they touch has been set.
     */
    private final void bindViews() {
        View view = this.getWindow().findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnBack)");
        this.backButton = (ImageView)view;
        ImageView backView = this.backButton;
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    SignInMobileDialog.this.dismiss();
                }
            });
            view = this.getWindow().findViewById(R.id.lblMobile);
            Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblMobile)");
            TextView textView = (TextView)view;
            this.mobileLabel = textView;
            view = this.getWindow().findViewById(R.id.lblPassword);
            Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblPassword)");
            textView = (TextView)view;
            this.passwordLabel = textView;
            view = this.getWindow().findViewById(R.id.btnCountryCode);
            Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnCountryCode)");
            textView = (TextView)view;
            this.countryCodeButton = textView;
            textView = this.countryCodeButton;
            if (textView != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // Opens the searchable list; the chosen calling code comes back into this
                        // same button.
                        SignInMobileDialog.this.showCountryPicker();
                    }
                });
                view = this.getWindow().findViewById(R.id.textMobile);
                Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.textMobile)");
                EditText editText = (EditText)view;
                this.mobileField = editText;
                view = this.getWindow().findViewById(R.id.textPassword);
                Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.textPassword)");
                editText = (EditText)view;
                this.passwordField = editText;
                view = this.getWindow().findViewById(R.id.btnPasscheck);
                Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnPasscheck)");
                ImageView checkView = (ImageView)view;
                this.passwordCheckButton = checkView;
                checkView = this.passwordCheckButton;
                if (checkView != null) {
                    checkView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View it) {
                            // Switches the password field between masked and plain text.
                            SignInMobileDialog.this.togglePasswordVisibility();
                        }
                    });
                    view = this.getWindow().findViewById(R.id.btnSignIn);
                    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.btnSignIn)");
                    TextView signInView = (TextView)view;
                    this.signInButton = signInView;
                    signInView = this.signInButton;
                    if (signInView != null) {
                        signInView.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View it) {
                                SignInMobileDialog.this.signIn();
                            }
                        });
                        this.applyTypefaces();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("btnSignIn");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnPasscheck");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
            throw null;
        }
    }

    /**
     * Shows the countries in a SearchableListDialog. On a pick, it records the index and puts that
     * country's calling code on the button. A new list dialog and a new list of labels are built
     * on every click.
     */
    private final void showCountryPicker() {
        Context context = this.getContext();
        if (context != null) {
            SearchableListDialog listDialog = new SearchableListDialog(context);
            ArrayList<String> items = new ArrayList<>();
            Iterator<Country> iterator = this.countries.iterator();

            while(iterator.hasNext()) {
                Country country = iterator.next();
                // Each row is the country name, a comma and a space, then its calling code; rows
                // are added in list order, so row i describes countries.get(i).
                items.add(country.getName() + ", " + country.getCountryCallingCode());
            }

            listDialog.showList(items, new IndexCallback() {
                public Void onIndex(int index) {
                    SignInMobileDialog.this.selectedIndex = index;
                    // Uses index directly against countries, so the index the list dialog returns
                    // must follow the order the rows were added in.
                    SignInMobileDialog.this.getCountryCodeButton().setText(SignInMobileDialog.this.countries.get(index).getCountryCallingCode());
                    return null;
                }
            });
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Loads fonts from the app's assets with Typeface.createFromAsset and assigns them by role.
     * Bold goes to the sign-in button, semi-bold to the country-code button and both labels, and
     * regular to the two input fields. Each font is read from assets again on every call, and each
     * view field must already be set by bindViews or the matching else branch throws.
     */
    private final void applyTypefaces() {
        Context context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        AssetManager assets = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(assets, "Montserrat-Bold.otf");
        TextView textView = this.signInButton;
        if (textView != null) {
            textView.setTypeface(typeface);
            context = this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            assets = context.getAssets();
            typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf");
            textView = this.countryCodeButton;
            if (textView != null) {
                textView.setTypeface(typeface);
                textView = this.mobileLabel;
                if (textView != null) {
                    textView.setTypeface(typeface);
                    textView = this.passwordLabel;
                    if (textView != null) {
                        textView.setTypeface(typeface);
                        context = this.getContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "context");
                        assets = context.getAssets();
                        typeface = Typeface.createFromAsset(assets, "Montserrat-Regular.otf");
                        EditText editText = this.mobileField;
                        if (editText != null) {
                            editText.setTypeface(typeface);
                            editText = this.passwordField;
                            if (editText != null) {
                                editText.setTypeface(typeface);
                                context = this.getContext();
                                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                                assets = context.getAssets();
                                Typeface.createFromAsset(assets, "Montserrat-Italic.otf");
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("textMobile");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("lblPassword");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("lblMobile");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("btnSignIn");
            throw null;
        }
    }

    /**
     * Compares the current transformation with the shared PasswordTransformationMethod instance.
     * When they match, the mask is removed; in every other case, including no transformation at
     * all, the mask is set.
     */
    private final void togglePasswordVisibility() {
        EditText field = this.passwordField;
        if (field != null) {
            if (Intrinsics.areEqual(field.getTransformationMethod(), PasswordTransformationMethod.getInstance())) {
                field = this.passwordField;
                if (field != null) {
                    field.setTransformationMethod(null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("textPassword");
                    throw null;
                }
            } else {
                field = this.passwordField;
                if (field != null) {
                    field.setTransformationMethod(PasswordTransformationMethod.getInstance());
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
     * Empties the password field for callers outside the dialog; it throws if bindViews has not
     * set the field.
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
     * Returns the country-code button, throwing UninitializedPropertyAccessException if it is not
     * set; the picker callback reaches the button through this method.
     */
    public final TextView getCountryCodeButton() {
        TextView button = this.countryCodeButton;
        if (button != null) {
            return button;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("btnCountryCode");
            throw null;
        }
    }
}
