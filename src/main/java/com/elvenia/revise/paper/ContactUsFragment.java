/*
 * Contact screen that prefills the signed-in member's name and email, lets the user pick a topic
 * from a resource array, and sends the feedback through the user API. onCreateView loads the
 * member and the topics before calling bindViews, because bindViews reads the profile to fill the
 * inputs and wires every click handler. Submitting checks the required fields, shows the loading
 * dialog, and passes the request result to handleSubmitResponse. That method hides the dialog,
 * then goes back on success, renews the session and submits again on a token error, or shows an
 * error toast. Two image buttons open the social pages in their apps, with a browser fallback.
 */
package com.elvenia.revise.paper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import com.elvenia.revise.callback.StringCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactUsFragment extends BaseFragment
{

    private ImageView backButton;
    private ImageView facebookButton;
    private ImageView instagramButton;

    private TextView headerLabel;
    private TextView messageLabel;
    private TextView nameLabel;
    private EditText nameInput;
    private TextView emailLabel;
    private EditText emailInput;
    private TextView topicLabel;
    private TextView topicInput;
    private TextView commentsLabel;
    private EditText commentsInput;
    private Button submitButton;

    private AuthSession member;

    private LoadingDialog progressDialog;

    /**
     * Filled from the feedbackOptions array in onCreateView; it must be set before the topic
     * picker opens, since showTopicPicker copies every element into a list.
     */
    public String[] topics;

    /**
     * Raw map that only refresh touches, and refresh clears it when it is non-null.
     */
    private HashMap cache;

    /**
     * Tries an intent limited to the app's package first; if startActivity throws anything, for
     * example because the app is not installed, it falls back to a plain view intent with no
     * package, which any browser can handle.
     */
    public final void openFacebook()
    {
        try
        {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/exampleapp"));
            intent.setPackage("com.facebook.katana");
            startActivity(intent);
        }
        catch (Exception e)
        {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/exampleapp")));
        }
    }

    // Opens the page in the Instagram app, or in the browser when the app is missing
    public final void openInstagram()
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        try {
            intent = new Intent("android.intent.action.VIEW", Uri
                    .parse("https://www.instagram.com/exampleapp/"));
            intent.setPackage("com.instagram.android");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached only on ActivityNotFoundException, so other failures propagate; the
            // replacement intent has no package set, so the system picks any handler for the link.
            Uri uri = Uri.parse("https://www.instagram.com/exampleapp/");
            intent = new Intent("android.intent.action.VIEW", uri);
            intent.setData(Uri.parse("https://www.instagram.com/exampleapp/"));
            startActivity(intent);
        }
    }

    /**
     * Copies the topics into a list for showStringList; the chosen string is written into
     * topicInput through getTopicText, and submitFeedback later sends that text as the topic.
     */
    public final void showTopicPicker()
    {
        Context titleContext = this.getContext();
        SearchableListDialog topicPicker = new SearchableListDialog(titleContext);
        ArrayList<String> topicList = new ArrayList<>();
        Collections.addAll(topicList, this.topics);
        StringCallback topicPickerCallback = new StringCallback() {
            @Override
            public Void onString(String value) {
                ContactUsFragment.getTopicText(ContactUsFragment.this).setText(value);
                return null;
            }
        };
        titleContext = this.getContext();
        String pickerTitle = titleContext.getString(R.string.choosetopic);
        topicPicker.showStringList(topicList, topicPickerCallback, pickerTitle);
    }

    /**
     * Loads three weights from the assets on each call: bold for the header and the submit button,
     * semibold for the field labels, and regular for the message and the inputs. The view fields
     * must already be bound, or the setTypeface calls fail on null.
     */
    public final void applyFonts()
    {
        Context context = this.getContext();
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
        this.headerLabel.setTypeface(font);
        this.submitButton.setTypeface(font);
        context = this.getContext();
        font = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");
        this.nameLabel.setTypeface(font);
        this.emailLabel.setTypeface(font);
        this.topicLabel.setTypeface(font);
        this.commentsLabel.setTypeface(font);
        context = this.getContext();
        font = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
        this.messageLabel.setTypeface(font);
        this.nameInput.setTypeface(font);
        this.emailInput.setTypeface(font);
        this.topicInput.setTypeface(font);
        this.commentsInput.setTypeface(font);
    }

    /**
     * Needs this.member to be non-null, because the name and email inputs are filled from its
     * profile.
     */
    public final void bindViews(View view)
    {
        ImageView btnBack = (ImageView) view.findViewById(R.id.btnBack);
        this.backButton = btnBack;
        btnBack.setOnClickListener(BackClickListener.instance);

        ImageView btnFacebook = (ImageView) view.findViewById(R.id.btnFacebook);
        this.facebookButton = btnFacebook;
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ContactUsFragment.this.openFacebook();
            }
        });

        ImageView btnInstagram = (ImageView) view.findViewById(R.id.btnInstagram);
        this.instagramButton = btnInstagram;
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ContactUsFragment.this.openInstagram();
            }
        });

        this.headerLabel = (TextView) view.findViewById(R.id.lblHeader);
        this.messageLabel = (TextView) view.findViewById(R.id.lblMessage);
        this.nameLabel = (TextView) view.findViewById(R.id.lblName);

        EditText editText = (EditText) view.findViewById(R.id.textName);
        this.nameInput = editText;
        // The profile value replaces whatever text the layout gave the field.
        editText.setText(this.member.getUserProfile().getName());

        this.emailLabel = (TextView) view.findViewById(R.id.lblEmail);

        editText = (EditText) view.findViewById(R.id.textEmail);
        this.emailInput = editText;
        editText.setText(this.member.getUserProfile().getEmail());

        this.topicLabel = (TextView) view.findViewById(R.id.lblTopic);

        TextView textView = (TextView) view.findViewById(R.id.textTopic);
        this.topicInput = textView;
        // The topic is a TextView rather than an EditText, so it can only be set through the
        // picker started by this click.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ContactUsFragment.this.showTopicPicker();
            }
        });

        this.commentsLabel = (TextView) view.findViewById(R.id.lblComments);
        this.commentsInput = (EditText) view.findViewById(R.id.textComments);

        Button submitButton = (Button) view.findViewById(R.id.btnSubmit);
        this.submitButton = submitButton;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ContactUsFragment.this.submitFeedback();
            }
        });
        applyFonts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contactus, container, false);
        // Must come before bindViews, which reads the member's profile to prefill the name and
        // email.
        this.member = MainActivity.Companion.getMember();
        this.topics = this.getResources().getStringArray(R.array.feedbackOptions);
        this.getContext().getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
        String message = this.getString(R.string.msg_plswaitprocessing);
        // One dialog is created per view and reused by every submission; submitFeedback replaces
        // its message before showing it.
        this.progressDialog = new LoadingDialog(this.getContext(), message);
        this.bindViews(view);
        this.applyFonts();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache once the view is torn down.
        this.refresh();
    }

    @Override
    public void refresh() {
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the name and the comments are required, and the email and topic may be empty. For
     * example, name "Ann" with empty comments passes the first check, fails the second, and falls
     * through to the required-fields toast. All values, including the member id and token, are
     * read at each call, so a retry after session renewal sends the current field contents.
     */
    public final void submitFeedback()
    {
        CharSequence text = this.nameInput.getText();
        boolean filled = text.length() > 0;
        if (filled) {
            text = this.commentsInput.getText();
            filled = text.length() > 0;
            if (filled) {
                String message = this.getString(R.string.msg_plswaitfeedback);
                this.progressDialog.updateMessage(message);
                this.progressDialog.show();
                UserApi.Companion api = UserApi.companion;
                Context context = this.getContext();
                String memberId = this.member.getUid();
                String accessToken = this.member.getAccessToken();
                String name = this.nameInput.getText().toString();
                String email = this.emailInput.getText().toString();
                String topic = this.topicInput.getText().toString();
                api.sendFeedback(context, memberId, accessToken, name, email, topic, this.commentsInput.getText().toString(), new DataCallback() {
                    @Override
                    public Void onData(ApiRequest request) {
                        ContactUsFragment.this.handleSubmitResponse(request);
                        return null;
                    }
                });
                // Returning here skips the required-fields toast; the outcome arrives later
                // through handleSubmitResponse.
                return;
            }
        }

        Toast.makeText(this.getContext(), this.getString(R.string.msg_requiredfields), Toast.LENGTH_LONG).show();
    }

    /**
     * Called back with the finished request. The dialog is dismissed first, so every branch,
     * including the JSONException path, leaves it hidden.
     */
    public final void handleSubmitResponse(ApiRequest request) {
        try {
            this.progressDialog.dismiss();
            Context context;
            String message;
            if (request.getResponse() != null) {
                ResponseObject response = request.getResponse();
                // Only code 200 counts as success; any other code, such as 201, goes on to error
                // parsing.
                if (response.getResponseCode() == 200) {
                    Toast.makeText(this.getContext(), this.getString(R.string.msg_commentssent), Toast.LENGTH_SHORT).show();
                    MainActivity activity = BaseFragment.companion.getActivity();
                    // Leaves the contact screen after the success toast.
                    activity.onBackPressed();
                    return;
                }

                ErrorResponse.ErrorResponseParser parser = ErrorResponse.Companion;
                JSONObject result = request.getResponse().getJsonResult();
                // getJSONObject throws JSONException when the body has no "error" object; the
                // generic error is shown then.
                JSONObject errorObject = result.getJSONObject("error");
                ErrorResponse error = parser.parse(errorObject);
                // For an invalid or expired token, no toast is shown; the activity renews the
                // session, and the callback calls submitFeedback again, which shows the dialog
                // once more and sends a new request.
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    MainActivity activity = BaseFragment.companion.getActivity();
                    // Retry the submission once the session has been renewed
                    activity.refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            ContactUsFragment.this.submitFeedback();
                            return null;
                        }
                    });
                    return;
                }

                // Both password-related codes map to the password-invalid message, and every other
                // code maps to the unexpected-error message.
                if ("email-or-password-invalid".equals(error.getErrorCode()) || "password-invalid".equals(error.getErrorCode())) {
                    context = this.getContext();
                    message = this.getString(R.string.error_passwordinvalid);
                } else {
                    context = this.getContext();
                    message = this.getString(R.string.error_unexpected);
                }
            } else {
                // A request without a response object is reported as an unexpected error.
                context = this.getContext();
                message = this.getString(R.string.error_unexpected);
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(this.getContext(), this.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the cast is unchecked, the caller's T only sets what the compiler sees as
        // thrown; the original throwable is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Static accessor that the anonymous topic callback in showTopicPicker uses to reach the topic
     * field.
     */
    public static final TextView getTopicText(ContactUsFragment fragment) {
        return fragment.topicInput;
    }
}
