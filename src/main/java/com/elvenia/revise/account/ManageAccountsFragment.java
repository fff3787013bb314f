/*
 * Shows the signed-in member and their child accounts in a grid, and routes taps to the account,
 * add-child and link-account screens. onCreateView seeds the shared items list with the member and
 * calls bindViews, which builds the adapter over that list and wires the buttons and grid. Each
 * onResume calls loadAccounts, whose API callback hands the reply to handleResponse.
 * handleResponse rebuilds items with the member at index 0 and one entry per child, then refreshes
 * the adapter. Token errors renew the session and load again, and the buttons pass the child
 * count, items size minus one, to the next screen.
 */
package com.elvenia.revise.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.adapter.ManageAccAdapter;
import com.elvenia.revise.api.ChildAccountApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.errors.ResponseObject;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.MemberStatus;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.account2.AddAccountFragment;
import com.elvenia.revise.account2.ChildAccountsFragment;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ManageAccountsFragment extends BaseFragment {

    private HashMap cache;

    /**
     * Index 0 always holds the signed-in member and later entries hold children; the grid listener
     * and the child-count arithmetic both depend on this order.
     */
    private ArrayList<AuthSession> items = new ArrayList<>();
    private ManageAccAdapter adapter;
    private ConfirmDialog messageDialog;
    private GridView gridContent;
    private ImageView btnBack;
    private TextView lblHeader;
    private Button btnLink;
    private Button btnAdd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manageaccount, container, false);
        Context prefsContext = getContext();
        if (prefsContext == null) {
            throw new NullPointerException();
        }
        prefsContext.getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
        // Start with just the signed-in member so the grid has its first entry before the child
        // list arrives from the server.
        this.items.clear();
        this.items.add(MainActivity.Companion.getMember());
        // bindViews must run before applyTypefaces, which dereferences the label and buttons that
        // bindViews assigns.
        bindViews(view);
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        } else {
            String waitMessage = getString(R.string.msg_plswait);
            LoadingDialog loadingDialog = new LoadingDialog(context, waitMessage);
            context = getContext();
            if (context == null) {
                throw new NullPointerException();
            } else {
                // This one ConfirmDialog is reused by onAddChildClick for the licence-limit
                // warning.
                this.messageDialog = new ConfirmDialog(context);
                this.applyTypefaces();
                return view;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.refresh();
    }

    @Override
    public void refresh() {
        // The field is copied to a local so the null check and the clear act on the same map; a
        // null cache leaves nothing to do.
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the add, link or child screens shows the
        // current list.
        this.loadAccounts();
    }

    private final void loadAccounts() {
        ChildAccountApi.Companion api = ChildAccountApi.INSTANCE;
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        } else {
            // Requests the children with the signed-in member's uid and access token; the reply
            // arrives in the callback, which passes it straight to handleResponse.
            api.getChildAccounts(
                    context, MainActivity.Companion.getMember().getUid(), MainActivity.Companion.getMember().getAccessToken(), new DataCallback() {
                        @Override
                        public Void onData(ApiRequest request) {
                            handleResponse(request);
                            return null;
                        }
                    }
            );
        }
    }

    private final void handleResponse(ApiRequest request) {
        try {
            // A missing response is not parsed and falls through to the generic error toast at the
            // end.
            if (request.getResponse() != null) {
                ResponseObject responseObject = request.getResponse();
                if (responseObject == null) {
                    throw new NullPointerException();
                }

                // Only exactly 200 counts as success; any other code, such as 201 or 401, takes
                // the error branch.
                boolean success = responseObject.getResponseCode() == 200;
                if (success) {
                    responseObject = request.getResponse();
                    if (responseObject == null) {
                        throw new NullPointerException();
                    }

                    JSONArray array = responseObject.getJsonArray();
                    // Clearing and re-adding the member first keeps index 0 for the signed-in
                    // account on every reload, so repeated resumes do not duplicate entries.
                    this.items.clear();
                    this.items.add(MainActivity.Companion.getMember());
                    if (array == null) {
                        throw new NullPointerException();
                    }

                    int length = array.length();

                    // Each JSON element becomes an AuthSession whose uid is its "_id", with empty
                    // strings for the other two fields and a profile parsed from the same object;
                    // two children give an items list of size three.
                    for (int i = 0; i < length; ++i) {
                        JSONObject item = array.getJSONObject(i);
                        ProfileInfo profile = ProfileInfo.Companion.parse(item);
                        String id = item.getString("_id");
                        AuthSession session = new AuthSession(id, "", "", profile);
                        this.items.add(session);
                    }

                    // The adapter is only assigned in bindViews, so a null one here ends in the
                    // NullPointerException below.
                    ManageAccAdapter accAdapter = this.adapter;
                    if (accAdapter != null) {
                        accAdapter.setItems(this.items);
                        if (this.adapter != null) {
                            this.adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    throw new NullPointerException();
                } else {
                    ErrorResponse.ErrorResponseParser errorParser = ErrorResponse.Companion;
                    responseObject = request.getResponse();
                    if (responseObject == null) {
                        throw new NullPointerException();
                    }

                    JSONObject body = responseObject.getJsonResult();
                    if (body != null) {
                        // A reply with no "error" object, as from a failing server, reads as an
                        // empty error and so ends in the toast below.
                        JSONObject errorJson = errorParser.errorOf(body);
                        ErrorResponse error = errorParser.parse(errorJson);
                        // Only these two token error codes renew the session; any other code shows
                        // the generic toast and leaves the list as it was.
                        if (!Objects.equals(error.getErrorCode(), "access-token-invalid") && !Objects.equals(error.getErrorCode(), "access-token-expired")) {
                            Toast.makeText(this.getContext(), this.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                        } else {
                            MainActivity activity = BaseFragment.companion.getActivity();
                            if (activity == null) {
                                throw new NullPointerException();
                            }

                            // Load again once the session token has been renewed
                            activity.refreshSession(
                                    new DoneCallback() {
                                        @Override
                                        public Void onDone() {
                                            loadAccounts();
                                            return null;
                                        }
                                    }
                            );
                            return;
                        }
                    } else {
                        // A non-200 reply without a JSON body throws NullPointerException rather
                        // than showing a toast.
                        throw new NullPointerException();
                    }
                }
            } else {
                Toast.makeText(this.getContext(), this.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // JSON parse failures are rethrown unchecked, so they leave the callback instead of
            // being shown to the user.
            throw sneakyThrow(e);
        }
    }

    public final void applyTypefaces() {
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        // Each font is read from the app's assets every time this runs, and lblHeader, btnLink and
        // btnAdd must already be bound.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");

        lblHeader.setTypeface(font);

        context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        Typeface fontSemi = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");

        btnLink.setTypeface(fontSemi);
        btnAdd.setTypeface(fontSemi);

        context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
    }

    public final void bindViews(View view) {
        View found = view.findViewById(R.id.btnBack);
        this.btnBack = (ImageView) found;
        // Back taps go through one shared listener instance rather than a new object per view.
        this.btnBack.setOnClickListener(BackClickListener.instance);

        found = view.findViewById(R.id.lblHeader);
        lblHeader = (TextView) found;

        found = view.findViewById(R.id.gridContent);
        gridContent = (GridView) found;

        found = view.findViewById(R.id.btnLink);
        btnLink = (Button) found;

        found = view.findViewById(R.id.btnAdd);
        btnAdd = (Button) found;

        // The membership must exist; a null one throws before any button visibility is set.
        MemberStatus membership = MainActivity.Companion.getMember().getUserProfile().getActiveMembership();
        if (membership == null) {
            throw new NullPointerException();
        }
        // A payment method of "apple" hides both link and add; every other value, including null,
        // shows them and wires their taps.
        if (Objects.equals(membership.getPaymentMethod(), "apple")) {
            this.btnLink.setVisibility(View.GONE);

            this.btnAdd.setVisibility(View.GONE);
        } else {
            this.btnLink.setVisibility(View.VISIBLE);

            this.btnLink.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            onLinkAccountClick();
                        }
                    }
            );

            this.btnAdd.setVisibility(View.VISIBLE);

            this.btnAdd.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            onAddChildClick();
                        }
                    }
            );
        }

        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        } else {
            // The adapter is built over this.items, the same list the grid listener indexes, so a
            // tapped position reads the entry at that index.
            ManageAccAdapter accAdapter = new ManageAccAdapter(context, this.items);
            this.adapter = accAdapter;
            this.gridContent.setAdapter(accAdapter);
            this.gridContent.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
                            MainActivity activity;
                            // The first entry is the signed-in account itself
                            if (position == 0) {
                                activity = MainActivity.Companion.getInstance();
                                // With no running activity instance, a tap on the member entry
                                // does nothing.
                                if (activity != null) {
                                    activity.showMyAccount();
                                }
                            } else {
                                // Later positions open that child's screen, passing its uid under
                                // "bundle_childmember" and replacing this fragment under the
                                // "ManageAccounts" tag.
                                AuthSession auth = items.get(position);
                                ChildAccountsFragment fragment = new ChildAccountsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_childmember", auth.getUid());
                                fragment.setArguments(bundle);
                                activity = BaseFragment.companion.getActivity();
                                if (activity == null) {
                                    throw new NullPointerException();
                                } else {
                                    activity.replaceFragmentAndClose(fragment, "ManageAccounts", true);
                                }
                            }

                        }
                    }
            );
        }
    }

    public final void onAddChildClick() {
        ManageAccAdapter accAdapter = this.adapter;
        if (accAdapter != null) {
            // The list also holds the signed-in account, which is not a child
            int childCount = accAdapter.getItems().size() - 1;
            MemberStatus membership = MainActivity.Companion.getMember().getUserProfile().getActiveMembership();
            if (membership == null) {
                throw new NullPointerException();
            }

            // Below the licence limit the add screen opens directly, e.g. member plus two children
            // with three licences gives 2 < 3; at three children and three licences the warning
            // dialog is shown instead.
            if (childCount < membership.getNumberOfLicence()) {
                AddAccountFragment addFragment = new AddAccountFragment();
                Bundle bundle = new Bundle();
                // If the adapter were null the bundle would go out without "bundle_childcount";
                // the count is stored as a Serializable Integer.
                if (this.adapter != null) {
                    ManageAccAdapter current = this.adapter;
                    if (current == null) {
                        throw new NullPointerException();
                    }

                    bundle.putSerializable("bundle_childcount", current.getItems().size() - 1);
                }

                addFragment.setArguments(bundle);
                MainActivity activity = BaseFragment.companion.getActivity();
                if (activity == null) {
                    throw new NullPointerException();
                }

                activity.replaceFragmentAndClose(addFragment, "ManageChildAccounts", true);
                return;
            }

            ConfirmDialog dialog = this.messageDialog;
            String title = this.getString(R.string.addchild_caps);
            String message = this.getString(R.string.msg_addchild_limit_warn);

            // Confirming the warning opens the same add screen with the same count, so reaching
            // the limit warns but does not block.
            DoneCallback onConfirm = new DoneCallback() {
                                @Override
                                public Void onDone() {
                                    AddAccountFragment addFragment = new AddAccountFragment();
                                    Bundle bundle = new Bundle();

                                    if (adapter != null) {
                                        ManageAccAdapter current = adapter;
                                        if (current == null) {
                                            throw new NullPointerException();
                                        }

                                        int count = current.getItems().size();
                                        bundle.putSerializable("bundle_childcount", count - 1);
                                    }

                                    addFragment.setArguments(bundle);
                                    MainActivity activity = BaseFragment.companion.getActivity();
                                    if (activity == null) {
                                        throw new NullPointerException();
                                    } else {
                                        activity.replaceFragmentAndClose(addFragment, "ManageChildAccounts", true);
                                        return null;
                                    }
                                }
                            }
            ;
            String okText = this.getString(R.string.ok);
            // Title, message, confirm action and both button labels are set before show, so each
            // display uses the current callback.
            dialog.setMessages(title, message, onConfirm, okText, this.getString(R.string.cancel));

            Dialog dg = this.messageDialog;
            dg.show();
        } else {
            // A null adapter means bindViews has not run, so there is no list to count.
            throw new NullPointerException();
        }

    }

    /**
     * Opens the link-account screen with the same "bundle_childcount" as the add-child flow.
     */
    public final void onLinkAccountClick() {
        LinkAccountFragment linkFragment = new LinkAccountFragment();
        Bundle bundle = new Bundle();
        if (this.adapter != null) {
            ManageAccAdapter current = this.adapter;
            if (current == null) {
                throw new NullPointerException();
            }

            bundle.putSerializable("bundle_childcount", current.getItems().size() - 1);
        }

        linkFragment.setArguments(bundle);
        MainActivity activity = BaseFragment.companion.getActivity();
        if (activity == null) {
            throw new NullPointerException();
        } else {
            // Unlike the add flow, this screen opens under the "ManageAccounts" tag and with no
            // licence check.
            activity.replaceFragmentAndClose(linkFragment, "ManageAccounts", true);
        }
    }

    // Rethrows a checked exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown as is;
        // the method never returns, and its RuntimeException return type only lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}
