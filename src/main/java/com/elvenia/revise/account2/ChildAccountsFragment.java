/*
 * Shows a parent's linked child accounts in a horizontal list, along with the details of one
 * selected child, and opens paper-assignment, past-paper and password screens for that child.
 * onCreateView binds the views, reads the uid of the child to preselect from the arguments, and
 * builds the loading dialog and fonts. onViewCreated then wires the adapter and calls
 * fetchChildren, and handleResponse parses the reply into the shared children list. The selection
 * lives in selectedChildUid and selectedChildIndex: the index starts at -1 and is resolved from
 * the uid once the list arrives, and showSelectedChild and the three action buttons read it. An
 * invalid or expired access token leads to a session refresh followed by a fresh fetch.
 */
package com.elvenia.revise.account2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.adapter.AccountAdapter;
import com.elvenia.revise.api.ChildAccountApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.CurrentPaper;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.paper.AssignPaperFragment;
import com.elvenia.revise.paper.BaseFragment;
import com.elvenia.revise.paper.PastPapersFragment;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.ConfirmDialog;
import com.elvenia.revise.dialog3.LoadingDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChildAccountsFragment extends BaseFragment {
    /**
     * Created in onCreateView; fetchChildren shows it and handleResponse dismisses it, so
     * onCreateView must run before any fetch.
     */
    private LoadingDialog progressDialog;

    private ImageView btnBack;
    private TextView lblHeader;
    private TextView lblName;
    private TextView lblMobile;
    private TextView lblAccountType;
    private TextView lblCurrentlyDoing;
    private TextView lblStartedAt;

    private Button btnAssignPaper;
    private Button btnPastPapers;
    private Button btnChangePassword;

    private RecyclerView layoutChildSelectHolder;

    /**
     * A 12-hour clock with an AM/PM marker, such as 02:15 PM, used once a paper has run for an
     * hour or more.
     */
    private final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a");

    /**
     * Uid of the child to show; it comes from the fragment arguments and is overwritten whenever a
     * child is picked.
     */
    private String selectedChildUid;
    /**
     * Position of the selected child in children, or -1 until a uid match is found; it is checked
     * against children.size() before use.
     */
    private int selectedChildIndex = -1;
    private AccountAdapter adapter;

    /**
     * The same list object is handed to the adapter and refilled in place by handleResponse, so
     * positions reported by the adapter index straight into it.
     */
    private ArrayList<AuthSession> children = new ArrayList<>();

    /**
     * Only touched by refresh, which clears it when it is non-null.
     */
    private HashMap cachedValues;

    /**
     * Shows the loading dialog and asks the API for the children of the signed-in member, passing
     * that member's uid and access token; the reply is handled in handleResponse.
     */
    private void fetchChildren() {
        progressDialog.show();
        ChildAccountApi.INSTANCE.getChildAccounts(getContext(), MainActivity.Companion.getMember().getUid(),
                MainActivity.Companion.getMember().getAccessToken(),
                new DataCallback() {
                    @Override
                    public Void onData(@NotNull ApiRequest request) {
                        handleResponse(request);
                        return null;
                    }
                });
    }

    /**
     * Has three outcomes: no response gives a toast, code 200 rebuilds the children list and the
     * selection, and any other code is read as an error object.
     */
    private void handleResponse(ApiRequest request) {
        // A reply to a screen that is gone, e.g. made again after a theme change, is dropped.
        if (!isAdded()) {
            return;
        }
        try {
            if (request.getResponse() == null) {
                Toast
                        .makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT)
                        .show();
            } else if (request.getResponse().getResponseCode() == 200) {
                JSONArray jsonArray = request.getResponse().getJsonArray();
                // Cleared first so that a second fetch, such as the one after a session refresh,
                // replaces the list rather than appending to it.
                children.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject item = jsonArray.getJSONObject(i);
                    final ProfileInfo profile = ProfileInfo.Companion.parse(item);
                    // Each child keeps only its "_id" and its parsed profile; the second and third
                    // constructor arguments are left empty.
                    AuthSession childMember = new AuthSession(item.getString("_id"), "", "", profile);
                    children.add(childMember);
                }
                adapter.setItems(children);
                adapter.notifyDataSetChanged();
                // Resolves selectedChildUid to an index if none is set yet, then fills the labels.
                showSelectedChild();
            } else {
                // A reply with no "error" object, as from a failing server, reads as an empty
                // error and so ends in the generic toast.
                final ErrorResponse error = ErrorResponse.Companion.parse(
                        ErrorResponse.Companion.errorOf(request.getResponse().getJsonResult()));
                // Only these two codes lead to a retry; every other error code ends in the toast.
                if ("access-token-invalid".equals(error.getErrorCode()) || "access-token-expired".equals(error.getErrorCode())) {
                    // Once the session refresh completes, the whole fetch runs again, reading the
                    // member's uid and token afresh and showing the loading dialog once more.
                    BaseFragment.companion.getActivity().refreshSession(new DoneCallback() {
                        @Override
                        public Void onDone() {
                            ChildAccountsFragment.this.fetchChildren();
                            return null;
                        }
                    });
                } else {
                    Toast
                            .makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT)
                            .show();
                }
            }
            // Reached on the null, success and error paths alike; in the retry case the dialog
            // closes here and fetchChildren reopens it.
            progressDialog.dismiss();
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // original exception, such as a JSONException from a malformed item, propagates
            // unchanged.
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Resolves the selection if needed, marks it in the adapter, and fills in the name, phone
     * number, current paper and start time for that child.
     */
    public final void showSelectedChild() {

        if (selectedChildIndex <= -1) {
            // When a match exists, selectChildByUid sets the index and calls back into this
            // method, so the index is no longer -1 by the time the adapter is updated below.
            this.selectChildByUid(this.selectedChildUid);
        }

        adapter.setSelectedPosition(this.selectedChildIndex);
        // With -1 still in place, no child matched and the labels keep their old text.
        if (selectedChildIndex > -1 && selectedChildIndex < children.size()) {
            AuthSession child = this.children.get(this.selectedChildIndex);

            lblName.setText(child.getUserProfile().getName());
            lblMobile.setText(child.getUserProfile().getCountryCode() + " " + child.getUserProfile().getPhoneNumber());

            final CurrentPaper currentPaper = child.getUserProfile().getCurrentPaper();
            try {
                // A blank paper id means no paper is in progress and goes to the else branch. Any
                // exception in this block, such as a null current paper or a start time that
                // DateTime.parse rejects, falls back to the same no-paper text.
                if (!StringsKt.isBlank(currentPaper.getPaperId())) {
                    String gradeLabel = "";
                    // Grades outside 0..10 leave the label empty rather than failing; inside that
                    // range, getGrades needs at least eleven entries.
                    switch (currentPaper.getGrade()) {
                        case 0:
                            gradeLabel = MainActivity.Companion.getGrades()[0];
                            break;
                        case 1:
                            gradeLabel = MainActivity.Companion.getGrades()[1];
                            break;
                        case 2:
                            gradeLabel = MainActivity.Companion.getGrades()[2];
                            break;
                        case 3:
                            gradeLabel = MainActivity.Companion.getGrades()[3];
                            break;
                        case 4:
                            gradeLabel = MainActivity.Companion.getGrades()[4];
                            break;
                        case 5:
                            gradeLabel = MainActivity.Companion.getGrades()[5];
                            break;
                        case 6:
                            gradeLabel = MainActivity.Companion.getGrades()[6];
                            break;
                        case 7:
                            gradeLabel = MainActivity.Companion.getGrades()[7];
                            break;
                        case 8:
                            gradeLabel = MainActivity.Companion.getGrades()[8];
                            break;
                        case 9:
                            gradeLabel = MainActivity.Companion.getGrades()[9];
                            break;
                        case 10:
                            gradeLabel = MainActivity.Companion.getGrades()[10];
                            break;
                    }
                    String doing = "";
                    // Time-attack papers show a fixed label; other papers show the topic label
                    // when the mode is "topic", and the assessment label otherwise.
                    if ("timeAttack".equals(currentPaper.getType())) {
                        doing = "Currently Doing:\n" + gradeLabel + " " + currentPaper.getSubject().getLabel() + " - " + getContext().getString(R.string.timeattack);
                    } else {
                        if ("topic".equals(currentPaper.getMode())) {
                            doing = "Currently Doing:\n" + gradeLabel + " " + currentPaper.getSubject().getLabel() + " - " + currentPaper.getTopic().getLabel();
                        } else {
                            doing = "Currently Doing:\n" + gradeLabel + " " + currentPaper.getSubject().getLabel() + " - " + getContext().getString(R.string.assessment);
                        }
                    }

                    lblCurrentlyDoing.setText(doing);

                    // The start time is parsed as an ISO date-time string and shifted to the
                    // device's default zone, so the clock text matches local time.
                    final DateTime startTime = DateTime.parse(currentPaper.getStartedAt())
                            .withZone(DateTimeZone.getDefault());
                    final DateTime currentTime = DateTime.now()
                            .withZone(DateTimeZone.getDefault());

                    // Counts whole minutes only: 59 minutes 50 seconds gives 59, and 61 minutes
                    // gives 61.
                    final Period elapsed = new Period(startTime, currentTime, PeriodType.minutes());
                    // Exactly 1 reads "Started 1 minute ago". 60 or more shows the clock time,
                    // such as "Started at 02:15 PM". Everything else, including 0 and a negative
                    // count from a start time in the future, reads "Started N minutes ago".
                    if (elapsed.getMinutes() == 1) {
                        lblStartedAt.setText("Started " + String.valueOf(elapsed.getMinutes()) + " minute ago");
                    } else {
                        if (elapsed.getMinutes() >= 60) {
                            lblStartedAt.setText("Started at " + startTime.toString(this.timeFormatter));
                        } else {
                            lblStartedAt.setText("Started " + String.valueOf(elapsed.getMinutes()) + " minutes ago");
                        }
                    }
                } else {
                    lblStartedAt.setText("");
                    lblCurrentlyDoing.setText(getString(R.string.nopaperstarted));
                }
            } catch (Exception e) {
                lblStartedAt.setText("");
                lblCurrentlyDoing.setText(getString(R.string.nopaperstarted));
            }
        }
    }

    /**
     * Only the upper bound is checked here; the adapter's callback passes positions in. Both the
     * uid and the index are stored before the labels are redrawn.
     */
    public final void selectChild(int index) {
        if (index < children.size()) {
            selectedChildUid = children.get(index).getUid();
            selectedChildIndex = index;
            ChildAccountsFragment.this.showSelectedChild();
        }
    }

    /**
     * Runs after onCreateView, so the recycler view and the loading dialog already exist. The
     * adapter gets the children list and reports taps to selectChild, and then the first fetch
     * starts.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = this.getContext();
        if (ctx == null) {
            // getContext() returns null when the fragment is not attached, and throwNpe raises a
            // NullPointerException in that case.
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(ctx, "context!!");
        this.adapter = new AccountAdapter(ctx, this.children, new IndexCallback() {
            @Override
            public Void onIndex(int position) {
                ChildAccountsFragment.this.selectChild(position);
                return null;
            }
        });

        this.layoutChildSelectHolder.setAdapter(this.adapter);

        fetchChildren();

    }

    /**
     * Scans every child without stopping, so with duplicate uids the last match wins; with no
     * match, the index and labels are left unchanged.
     */
    public final void selectChildByUid(@NotNull String uid) {
        // A null uid throws here, before the scan.
        Intrinsics.checkParameterIsNotNull(uid, "uid");
        boolean selected = false;
        int i = 0;
        for(int size = this.children.size(); i < size; ++i) {
            AuthSession child = this.children.get(i);
            if (Intrinsics.areEqual(child.getUid(), uid)) {
                this.selectedChildUid = child.getUid();
                this.selectedChildIndex = i;
                selected = true;
            }
        }

        if (selected) {
            // Redraws for the matched child; when this is called from showSelectedChild, the
            // nested call sees a valid index and does not recurse further.
            this.showSelectedChild();
        }

    }

    /**
     * Loads three font weights from the app's assets: bold for the header, the name and the three
     * buttons; semi-bold for the phone number and account type; and regular for the two paper
     * lines. Must run after bindViews, since it writes to the bound views.
     */
    public final void applyTypefaces() {

        Context ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        Intrinsics.checkExpressionValueIsNotNull(ctx, "context!!");
        Typeface boldFont = Typeface.createFromAsset(ctx.getAssets(),
                "Montserrat-Bold.otf");
        this.lblHeader.setTypeface(boldFont);
        this.lblName.setTypeface(boldFont);
        this.btnAssignPaper.setTypeface(boldFont);
        this.btnPastPapers.setTypeface(boldFont);
        this.btnChangePassword.setTypeface(boldFont);

        ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        Intrinsics.checkExpressionValueIsNotNull(ctx, "context!!");
        Typeface semiBoldFont = Typeface.createFromAsset(ctx.getAssets(),
                "Montserrat-SemiBold.otf");


        this.lblMobile.setTypeface(semiBoldFont);
        this.lblAccountType.setTypeface(semiBoldFont);

        ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        Intrinsics.checkExpressionValueIsNotNull(ctx, "context!!");
        Typeface normalFont = Typeface.createFromAsset(ctx.getAssets(),
                "Montserrat-Regular.otf");
        this.lblCurrentlyDoing.setTypeface(normalFont);
        this.lblStartedAt.setTypeface(normalFont);

    }

    /**
     * Looks up each view in the inflated layout and attaches the click handlers; the recycler uses
     * a horizontal, non-reversed layout, so children appear side by side.
     */
    public final void bindViews(@NotNull View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");

        this.btnBack = (ImageView) view.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(BackButtonListener.instance);


        this.lblHeader = (TextView) view.findViewById(R.id.lblHeader);

        LinearLayoutManager layoutmanager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);


        this.layoutChildSelectHolder = (RecyclerView) view.findViewById(R.id.layoutChildSelectHolder);
        this.layoutChildSelectHolder.setLayoutManager(layoutmanager);

        this.lblName = (TextView) view.findViewById(R.id.lblName);

        this.lblMobile = (TextView) view.findViewById(R.id.lblMobile);

        this.lblAccountType = (TextView) view.findViewById(R.id.lblAccountType);

        this.lblCurrentlyDoing = (TextView) view.findViewById(R.id.lblCurrentlyDoing);

        this.lblStartedAt = (TextView) view.findViewById(R.id.lblStartedAt);

        this.btnAssignPaper = (Button) view.findViewById(R.id.btnAssignPaper);
        // Passes the selected child's full AuthSession, serialized under "bundle_childmember"; the
        // same key carries only a uid string into this fragment.
        this.btnAssignPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Does nothing while selectedChildIndex is still -1 or points past the list, as
                // after a failed load.
                if (selectedChildIndex < 0 || selectedChildIndex >= children.size()) {
                    return;
                }
                final AuthSession child = children.get(selectedChildIndex);
                final AssignPaperFragment realFragment = new AssignPaperFragment();
                final Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_childmember", child);
                realFragment.setArguments(bundle);
                BaseFragment.companion.getActivity().replaceFragmentAndClose(realFragment, "ManageAccounts", true);


            }
        });

        this.btnPastPapers = (Button) view.findViewById(R.id.btnPastPapers);
        this.btnPastPapers.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (selectedChildIndex < 0 || selectedChildIndex >= children.size()) {
                    return;
                }
                final AuthSession child = children.get(selectedChildIndex);
                final PastPapersFragment realFragment = new PastPapersFragment();
                final Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_childmember", child);
                realFragment.setArguments(bundle);
                BaseFragment.companion.getActivity().replaceFragmentAndClose(realFragment, "ManageAccounts", true);

            }
        });

        this.btnChangePassword = (Button) view.findViewById(R.id.btnChangePassword);
        this.btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                openChangePassword();

            }
        });


    }

    /**
     * Order matters here: the arguments are read and bindViews runs before applyTypefaces, which
     * styles the bound views, and the loading dialog must exist before onViewCreated calls
     * fetchChildren.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        final View view = inflater.inflate( R.layout.fragment_childaccounts,
                container, false);
        final Context ctx = this.getContext();
        if (ctx == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        ctx.getSharedPreferences(AppConfig.accessor.getPrefsName(),
                Context.MODE_PRIVATE);
        // Emptied so that a recreated view starts from a fresh list before the new fetch fills it.
        this.children.clear();

        Bundle bundle = this.getArguments();
        // Arguments are required; a fragment created without them throws here.
        if (bundle == null) {
            Intrinsics.throwNpe();
            throw null;
        }


        // A missing key gives the empty-string default rather than null, so the null check in
        // selectChildByUid is not tripped by an absent argument.
        this.selectedChildUid = bundle.getString("bundle_childmember", "");
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        this.bindViews(view);

        Context loadingContext = this.getContext();
        if (loadingContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(loadingContext, "context!!");
        this.progressDialog = new LoadingDialog(loadingContext, getString(R.string.msg_plswait));

        Context confirmContext = this.getContext();
        if (confirmContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(confirmContext, "context!!");
        new ConfirmDialog(confirmContext);

        this.applyTypefaces();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears cachedValues when the view goes away.
        this.refresh();
    }

    @Override
    public void refresh() {
        if (this.cachedValues != null) {
            this.cachedValues.clear();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Uses the same selectedChildIndex, so like the other buttons it does nothing before a child
     * is resolved.
     */
    public final void openChangePassword() {
        if (selectedChildIndex < 0 || selectedChildIndex >= children.size()) {
            return;
        }
        ChangeChildPasswordFragment realFragment = new ChangeChildPasswordFragment();
        AuthSession child = children.get(selectedChildIndex);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_childmember", child);
        realFragment.setArguments(bundle);

        // Unlike the other two buttons, this one goes through showFragment rather than
        // replaceFragmentAndClose, with the same tag.
        BaseFragment.companion.getActivity().showFragment(realFragment, "ManageAccounts", true, true);
    }

    /**
     * Redraws the selected child's labels from the current list without a new fetch, which also
     * updates the elapsed-minutes text.
     */
    public final void refreshSelectedChild() {
        this.showSelectedChild();
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
