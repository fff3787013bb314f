/*
 * Shows a member's assignments as a paged grid, loading them from the paper API and opening a
 * summary screen when one is tapped. onCreateView wires the views and creates the loading dialog.
 * onResume clears the list and requests a first batch of 60; after that, scrolling near the end
 * requests batches of 10, each starting at the current item count. Each reply goes through
 * handleResponse, which appends parsed papers to the items list that also backs the adapter,
 * retries after a session refresh on token errors, then clears the loading flag and hides the
 * progress indicators. The loading, endReached and firstLoad flags together decide when another
 * request may start.
 */
package com.elvenia.revise.paper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.adapter.AssignmentAdapter;
import com.elvenia.revise.api.PaperApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.errors.ResponseObject;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.ExamMode;
import com.elvenia.revise.model.PaperData;
import com.elvenia.revise.difficulty.PaperSummaryFragment;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.LoadingDialog;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EAssignmentsFragment extends BaseFragment {

    /**
     * The adapter shares this one list. Its size is also the offset for the next request, so it
     * should only grow by appending parsed replies or be emptied by reload.
     */
    private ArrayList<PaperData> items = new ArrayList<>();

    private ImageView backButton;
    private TextView headerLabel;
    private GridViewWithHeaderAndFooter gridView;
    private View progressView;

    private AssignmentAdapter adapter;
    private HashMap cache;
    private LoadingDialog progressDialog;

    /**
     * Batch size for scroll-triggered loads. A reply shorter than this marks the end of the list.
     */
    private int pageSize = 10;
    /**
     * Set once a reply other than the first returns fewer than pageSize rows. Only reload clears
     * it, and while it is set loadPapers does nothing.
     */
    private boolean endReached;
    /**
     * True from the start of a request until handleResponse finishes. It blocks overlapping
     * requests, so two batches never use the same offset.
     */
    private boolean loading;
    /**
     * True during the first batch after each resume. It keeps the scroll listener from loading
     * more, and keeps a short first reply from ending paging. onResume's done callback clears it.
     */
    private boolean firstLoad = true;

    /**
     * Fills in defaults from defaultsMask: bit 1 replaces the callback with null, and bit 2
     * replaces pageSize with the fragment's pageSize. The last argument is ignored. For example,
     * mask 2 with pageSize 0 loads 10 items with the given callback.
     */
    public static void loadPapersDefaults(com.elvenia.revise.paper.EAssignmentsFragment fragment, DoneCallback callback, int pageSize, int defaultsMask, Object unused) {
        if ((defaultsMask & 1) != 0) {
            callback = null;
        }

        if ((defaultsMask & 2) != 0) {
            pageSize = fragment.pageSize;
        }

        fragment.loadPapers(callback, pageSize);
    }

    public final void openPaper(int index) {
        Object item = this.items.get(index);
        Intrinsics.checkExpressionValueIsNotNull(item, "arrayList[index]");
        PaperData data = (PaperData) item;
        Enum mode;
        // The type check comes first, so a timeAttack paper opens in TimeAttack mode whatever its
        // mode. Otherwise a "topic" mode gives Revision and anything else gives Assessment.
        if (Intrinsics.areEqual(data.getType(), "timeAttack")) {
            mode = ExamMode.TimeAttack;
        } else if (Intrinsics.areEqual(data.getMode(), "topic")) {
            mode = ExamMode.Revision;
        } else {
            mode = ExamMode.Assessment;
        }

        PaperSummaryFragment fragment = new PaperSummaryFragment();
        Bundle bundle = new Bundle();
        // The summary fragment receives the mode as its name string and the whole paper as a
        // serializable extra.
        bundle.putString("bundle_mode", mode.toString());
        bundle.putSerializable("bundle_paperdata", data);
        fragment.setArguments(bundle);
        MainActivity activity = MainActivity.Companion.getInstance();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        activity.replaceFragmentAndClose(fragment, "PaperSummart", true);
    }

    public final void loadPapers(final DoneCallback callback, final int pageSize) {
        // Does nothing while a request is in flight or after the last page, so a caller's callback
        // gets no onDone call in those cases.
        if (!this.endReached && !this.loading) {
            this.loading = true;
            View progress = this.progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressView");
            }

            progress.setVisibility(View.VISIBLE);
            // The offset is the number of items already held: 0 after reload, and 60 for the
            // request that follows a first batch of 60.
            int offset = this.items.size();
            PaperApi.Companion api = PaperApi.INSTANCE;
            Context context = this.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
            }

            Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
            api.getAssignments(context, MainActivity.Companion.getMember().getUid(), MainActivity.Companion.getMember().getAccessToken(), pageSize, offset, new DataCallback() {
                @Override
                public Void onData(ApiRequest request) {
                    Intrinsics.checkParameterIsNotNull(request, "request");
                    // The reply is handled with the same callback and size, so handleResponse can
                    // retry the load after a session refresh.
                    handleResponse(request, callback, pageSize);
                    return null;
                }
            });
            progress = this.progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressView");
            }

            progress.setVisibility(View.VISIBLE);
        }

    }

    public final void handleResponse(ApiRequest request, final DoneCallback callback, int pageSize) {
        try {
            Intrinsics.checkParameterIsNotNull(request, "request");
            // A missing response skips parsing but still reaches the callback and the cleanup
            // below.
            if (request.getResponse() != null) {
                ResponseObject response = request.getResponse();
                if (response == null) {
                    Intrinsics.throwNpe();
                }

                int code = response.getResponseCode();
                if (code == 200) {
                    response = request.getResponse();
                    if (response == null) {
                        Intrinsics.throwNpe();
                    }

                    JSONArray array = response.getJsonArray();
                    if (array == null) {
                        Intrinsics.throwNpe();
                    }

                    for (int i = 0, count = array.length(); i < count; ++i) {
                        ArrayList<PaperData> list = this.items;
                        PaperData.PaperDataCompanion parser = PaperData.companion;
                        JSONObject paperObject = array.getJSONObject(i);
                        Intrinsics.checkExpressionValueIsNotNull(paperObject, "array.getJSONObject(i)");
                        list.add(parser.parse(paperObject));
                    }

                    // The test uses the pageSize field and skips the first batch. A scroll batch
                    // returning 7 rows when 10 is the page size sets endReached, while a first
                    // batch of 3 out of 60 does not.
                    if (!this.firstLoad && array.length() < this.pageSize) {
                        this.endReached = true;
                    }

                    this.updateAdapter();
                } else {
                    ErrorResponse.ErrorResponseParser parser = ErrorResponse.Companion;
                    response = request.getResponse();
                    if (response == null) {
                        Intrinsics.throwNpe();
                    }

                    JSONObject result = response.getJsonResult();

                    // A reply with no "error" object, as from a failing server, reads as an empty
                    // error.
                    JSONObject errorObject = parser.errorOf(result);
                    Intrinsics.checkExpressionValueIsNotNull(errorObject, "request.responseObject!!\u2026!!.getJSONObject(\"error\")");
                    ErrorResponse error = parser.parse(errorObject);
                    // Only these two error codes start a recovery; any other error leaves the list
                    // unchanged.
                    if (Intrinsics.areEqual(error.getErrorCode(), "access-token-invalid") || Intrinsics.areEqual(error.getErrorCode(), "access-token-expired")) {
                        BaseFragment.Companion baseCompanion = BaseFragment.companion;
                        MainActivity activity = baseCompanion.getActivity();
                        if (activity == null) {
                            Intrinsics.throwNpe();
                        }

                        // Once the session is refreshed, the load is retried with the same
                        // callback and the default page size of 10. The callback can therefore
                        // fire twice: once below for the failed reply and once for the retry.
                        activity.refreshSession(new DoneCallback() {
                            @Override
                            public Void onDone() {
                                loadPapersDefaults(EAssignmentsFragment.this, callback, 0, 2, null);
                                return null;
                            }
                        });
                    }
                }
            }

            // The done callback runs while loading is still true, so a loadPapers call made from
            // inside it is ignored.
            if (callback != null) {
                callback.onDone();
            }

            // Dismissed after every handled reply, success or error; only onResume shows it.
            Dialog dialog = this.progressDialog;
            if (dialog == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressDialog");
            }

            dialog.dismiss();
            // Clearing the flag here, at the very end, lets the next scroll load or retry start.
            this.loading = false;
            View progress = this.progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressView");
            }

            progress.setVisibility(View.GONE);
        } catch (Throwable thrown) {
            // Any failure, including a JSON parsing error, propagates unchecked past the cleanup.
            // Loading then stays true, and loadPapers does nothing until onResume resets it.
            throw sneakyThrow(thrown);
        }

    }

    public final void initViews(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        View found = view.findViewById(R.id.btnBack);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.btnBack)");
        this.backButton = (ImageView) found;
        ImageView back = this.backButton;
        if (back == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnBack");
        }

        back.setOnClickListener(BackClickListener.instance);
        found = view.findViewById(R.id.lblHeader);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.lblHeader)");
        this.headerLabel = (TextView) found;
        found = view.findViewById(R.id.gridContent);
        Intrinsics.checkExpressionValueIsNotNull(found, "view.findViewById(R.id.gridContent)");
        this.gridView = (GridViewWithHeaderAndFooter) found;
        GridViewWithHeaderAndFooter grid = this.gridView;
        if (grid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("gridContent");
        }

        // Only onScroll acts; scroll state changes are ignored.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads another batch once the items from the first visible one to the end number
                // no more than the held count minus a quarter of it, using integer division. With
                // 60 items, 60 - 15 = 45, so loading starts when 45 or fewer remain. Nothing loads
                // during the first batch, after the end, or while a request runs.
                if (!firstLoad && !endReached && totalItemCount - firstVisibleItem <= items.size() - items.size() / 4 && !endReached && !loading) {
                    // The done callback refreshes the grid with the newly appended items.
                    loadPapersDefaults(EAssignmentsFragment.this, new DoneCallback() {
                        @Override
                        public Void onDone() {
                            updateAdapter();
                            return null;
                        }
                    }, 0, 2, null);
                }

            }
        });
        grid = this.gridView;
        if (grid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("gridContent");
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The grid position is used directly as an index into items.
                openPaper(position);
            }
        });
        // The progress indicator is inflated here and kept in progressView. loadPapers and
        // handleResponse need it, so initViews has to run before any load.
        View progress = this.getLayoutInflater().inflate(R.layout.progress_indicator, null);
        Intrinsics.checkExpressionValueIsNotNull(progress, "layoutInflater.inflate(R\u2026progress_indicator, null)");
        this.progressView = progress;
        grid = this.gridView;
        if (grid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("gridContent");
        }

        View footer = this.progressView;
        if (footer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressView");
        }

        // Added as the grid's footer, so the indicator shows below the last row while a batch
        // loads.
        grid.addFooterView(footer);
        BaseFragment.Companion baseCompanion = BaseFragment.companion;
        MainActivity activity = baseCompanion.getActivity();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        // The adapter wraps the same items list, so appended papers show after
        // notifyDataSetChanged.
        this.adapter = new AssignmentAdapter(activity, this.items);
        grid = this.gridView;
        if (grid == null) {
            Intrinsics.throwUninitializedPropertyAccessException("gridContent");
        }

        AssignmentAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }

        grid.setAdapter(currentAdapter);
    }

    /**
     * Resets paging and requests a first batch of 60 from offset 0. The loading flag is not
     * cleared here, so a running request still blocks this call.
     */
    public final void reload(DoneCallback callback) {
        this.items.clear();
        this.endReached = false;
        this.loadPapers(callback, 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_eassignments, container, false);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        context.getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        // initViews runs before setHeaderFont because it assigns headerLabel. The dialog is
        // created here so that onResume can show it.
        this.initViews(view);
        this.setHeaderFont();
        Context dialogContext = this.getContext();
        if (dialogContext == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(dialogContext, "context!!");
        this.progressDialog = new LoadingDialog(dialogContext, "Please wait..");
        return view;
    }

    // Lifecycle callback: runs the base behaviour, then drops the cached views.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.refresh();
    }

    @Override
    public void refresh() {
        // Empties the cache map if one has been set; otherwise nothing happens.
        if (this.cache != null) {
            HashMap map = this.cache;
            if (map == null) {
                Intrinsics.throwNpe();
            }

            map.clear();
        }

    }

    // Lifecycle callback: resets paging state and loads the list again from the start.
    @Override
    public void onResume() {
        super.onResume();
        // Resetting loading lets the reload start even if an earlier request never finished.
        // Setting firstLoad holds back scroll loads until the first batch is handled.
        this.firstLoad = true;
        this.loading = false;
        Dialog dialog = this.progressDialog;
        if (dialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDialog");
        }

        // The dialog is dismissed at the end of handleResponse.
        dialog.show();
        this.reload(new DoneCallback() {
            @Override
            public Void onDone() {
                updateAdapter();
                // firstLoad is cleared only here, after handleResponse has already applied its end
                // check to this batch.
                firstLoad = false;
                return null;
            }
        });
    }

    public final void updateAdapter() {
        AssignmentAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }

        // Hands the shared list back to the adapter, then asks the grid to redraw.
        currentAdapter.setAssignments(this.items);
        currentAdapter = this.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }

        currentAdapter.notifyDataSetChanged();
    }

    public final void setHeaderFont() {
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        // Loads the bold font from the app's assets on every call, and needs initViews to have set
        // headerLabel first.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
        TextView header = this.headerLabel;
        if (header == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lblHeader");
        }

        header.setTypeface(font);
    }

    // Rethrows any throwable, including checked ones such as JSONException, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
