/*
 * Shows a student's past papers in a paged grid and opens a review screen when one is tapped.
 * onResume clears the list and requests a first batch of 60 through PaperApi. After that, the
 * scroll listener asks for further pages of pageSize. Each reply goes through handleResponse,
 * which appends the parsed PaperData to papers, re-sorts the list newest first and then runs the
 * caller's callback, which usually rebuilds the adapter through refreshList. The fields loading,
 * lastPageReached, firstLoad and reloads are shared by these paths, so that only one request runs
 * at a time and no requests are made once the last page has arrived.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.adapter.PastPaperAdapter;
import com.elvenia.revise.api.PaperApi;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.ErrorResponse;
import com.elvenia.revise.errors.ResponseObject;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.PaperData;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.LoadingDialog;
import com.elvenia.revise.dialog3.SearchableListDialog;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudentPastPapersFragment extends BaseFragment {
   /**
    * Holds no state, so a single shared instance serves the button; it goes back through
    * MainActivity's static instance rather than the fragment's own host.
    */
   static final class BackButtonListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         MainActivity activity = MainActivity.Companion.getInstance();
         activity.onBackPressed();
      }

      public static final BackButtonListener INSTANCE = new BackButtonListener();
   }

   private ImageView backButton;
   private TextView headerLabel;
   private GridViewWithHeaderAndFooter gridView;
   private View progressView;
   private LinearLayout noPapersLayout;
   private TextView noPapersLabel;
   private LoadingDialog progressDialog;
   private PastPaperAdapter paperAdapter;
   /**
    * Set when a request starts and cleared at the end of handleResponse; while it is set,
    * loadPapers does nothing.
    */
   private boolean loading;
   /**
    * Once set, loadPapers makes no more requests until reloadPapers clears it.
    */
   private boolean lastPageReached;
   private HashMap cache;
   /**
    * Collects every page received since the last reload, and its size is the offset of the next
    * request.
    */
   private ArrayList<PaperData> papers = new ArrayList<>();
   private int pageSize = 10;
   /**
    * While true, the scroll listener makes no requests; the first reload's callback clears it.
    */
   private boolean firstLoad = true;
   // Counts the reloads; a reply to a load started before the last reload is dropped.
   private int reloads;

   /**
    * Needs bindViews to have set both labels and an attached context, and builds the typefaces
    * from assets again on each call.
    */
   public final void applyTypefaces() {
      Typeface titleFont;
      Context context = this.getContext();
      titleFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
      this.headerLabel.setTypeface(titleFont);
      Context labelContext = this.getContext();
      titleFont = Typeface.createFromAsset(labelContext.getAssets(), "Montserrat-SemiBold.otf");
      this.noPapersLabel.setTypeface(titleFont);
   }

   public final void loadPapers(final DoneCallback doneCallback, final int expectedLength) {
      if (!this.lastPageReached && !this.loading) {
         this.loading = true;
         this.progressView.setVisibility(View.VISIBLE);
         // Because sorting only reorders papers, its size still counts the papers already fetched;
         // after the first reply of 60 the next page is asked for at offset 60.
         int offset = this.papers.size();
         final int reload = this.reloads;
         Context context = this.getContext();
         if (context == null) {
            throw new NullPointerException();
         }
         PaperApi.INSTANCE.getPapers(context, MainActivity.Companion.getMember().getUid(), MainActivity.Companion.getMember().getAccessToken(), true, expectedLength, offset, new DataCallback() {
            @Override
            public Void onData(ApiRequest request) {
               if (reload == reloads) handleResponse(request, doneCallback, expectedLength);
               return null;
            }
         });
         this.progressView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Runs the callback, dismisses the dialog and clears loading on every outcome: success, an
    * error code or a JSON failure.
    */
   public final void handleResponse(ApiRequest request, final DoneCallback doneCallback, int expectedLength) {
      try {
         if (request.getResponse() != null) {
            ResponseObject response = request.getResponse();
            if (response.getResponseCode() != 200) {
               JSONObject errorObject = request.getResponse().getJsonResult().getJSONObject("error");
               ErrorResponse errorResponse = ErrorResponse.Companion.parse(errorObject);
               // Only these two error codes lead to a retry; any other non-200 reply just ends the
               // load with nothing added.
               if ("access-token-invalid".equals(errorResponse.getErrorCode()) || "access-token-expired".equals(errorResponse.getErrorCode())) {
                  MainActivity activity = BaseFragment.companion.getActivity();
                  activity.refreshSession(new DoneCallback() {
                     @Override
                     public Void onDone() {
                        // Mask 2 keeps the callback and asks for pageSize papers, so the retry
                        // fetches 10 at the current offset once the session is renewed.
                        loadPapersWithDefaults(StudentPastPapersFragment.this, doneCallback, 0, 2, null);
                        return null;
                     }
                  });
               }
            } else {
               JSONArray array = request.getResponse().getJsonArray();
               int length = array.length();

               for (int j = 0; j < length; j++) {
                  this.papers.add(PaperData.companion.parse(array.getJSONObject(j)));
               }

               // Sorting the whole list after each page lets a later page's papers fall in among
               // earlier ones if their dates are newer.
               PaperDateComparator comparator = new PaperDateComparator();
               CollectionsKt.sortWith(this.papers, comparator);
               // a page shorter than the requested length means there is nothing more to load
               if (array.length() < expectedLength) {
                  this.lastPageReached = true;
               }
            }
         }
      } catch (JSONException e) {
         // A body that fails to parse ends like a failed page.
         e.printStackTrace();
      }

      if (doneCallback != null) {
         doneCallback.onDone();
      }

      // Dismissed after every page, including scroll loads where the dialog was never shown.
      Dialog dialog = this.progressDialog;
      dialog.dismiss();
      this.loading = false;
      this.progressView.setVisibility(View.GONE);
   }

   /**
    * Must run before applyTypefaces and before any load, since loads toggle progressView and
    * refreshList uses gridView and noPapersLayout.
    */
   public final void bindViews(View view) {
      this.backButton = (ImageView) view.findViewById(R.id.btnBack);
      this.backButton.setOnClickListener(BackButtonListener.INSTANCE);
      this.headerLabel = (TextView) view.findViewById(R.id.lblHeader);
      this.gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.gridContent);
      this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View itemView, int i, long l) {
            // The position indexes papers directly, which matches the adapter as long as
            // refreshList has run since the last page was added.
            Object paper = getPapers(StudentPastPapersFragment.this).get(i);
            openPaper((PaperData) paper);
         }
      });
      // Inflated without a parent and added as the grid's footer, so the spinner appears below the
      // last row while loading and is gone otherwise.
      this.progressView = this.getLayoutInflater().inflate(R.layout.progress_indicator, (ViewGroup) null);
      this.gridView.addFooterView(this.progressView);
      this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView listView, int scrollState) {
         }

         @Override
         public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // request the next page once the items left below the first visible one fall to three quarters of the loaded papers
            if (!getFirstLoad(StudentPastPapersFragment.this) && !getLastPageReached(StudentPastPapersFragment.this)
                  && totalItemCount - firstVisibleItem <= getPapers(StudentPastPapersFragment.this).size() - getPapers(StudentPastPapersFragment.this).size() / 4
                  && !getLastPageReached(StudentPastPapersFragment.this)
                  && !getLoading(StudentPastPapersFragment.this)) {
               // With mask 2 this asks for pageSize papers and keeps the callback, which rebuilds
               // the list once the page is added.
               loadPapersWithDefaults(StudentPastPapersFragment.this, new DoneCallback() {
                  @Override
                  public Void onDone() {
                     refreshList();
                     return null;
                  }
               }, 0, 2, null);
            }
         }
      });
      this.noPapersLayout = (LinearLayout) view.findViewById(R.id.layoutNoPapers);
      this.noPapersLabel = (TextView) view.findViewById(R.id.lblNoPastPapers);
      this.noPapersLayout.setVisibility(View.GONE);
      this.applyTypefaces();
   }

   /**
    * Clears the list first, so the request starts at offset 0; a first reply of 60 leaves
    * lastPageReached false, while 45 would set it.
    */
   public final void reloadPapers(DoneCallback doneCallback) {
      this.papers.clear();
      this.lastPageReached = false;
      // Raising the counter makes any reply still in flight from before this point get dropped in
      // loadPapers' callback.
      this.reloads++;
      this.loadPapers(doneCallback, 60);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
      // Builds progressDialog here, which onResume shows before any reload, so the view must be
      // created before the fragment resumes.
      View view = inflater.inflate(R.layout.fragment_pastpapers, group, false);
      Context prefsContext = this.getContext();
      prefsContext.getSharedPreferences(AppConfig.accessor.getPrefsName(), Context.MODE_PRIVATE);
      this.bindViews(view);
      Context context = this.getContext();
      if (context == null) {
         throw new NullPointerException();
      }
      this.progressDialog = new LoadingDialog(context, "Please wait..");
      context = this.getContext();
      if (context == null) {
         throw new NullPointerException();
      }
      new SearchableListDialog(context);
      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.refresh();
   }

   @Override
   public void refresh() {
      // Clears the cache map only when it exists.
      HashMap viewCache = this.cache;
      if (viewCache != null) {
         viewCache.clear();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Resetting loading lets the reload start even if an earlier request never returned; that
      // request's late reply is then dropped because reloads has changed.
      this.firstLoad = true;
      this.loading = false;
      Dialog dialog = this.progressDialog;
      dialog.show();
      this.reloadPapers(new DoneCallback() {
         @Override
         public Void onDone() {
            refreshList();
            firstLoad = false;
            return null;
         }
      });
   }

   /**
    * The interstitial and the new fragment are each skipped if no activity is available at that
    * moment.
    */
   public final void openPaper(PaperData paperData) {
      MainActivity activity = BaseFragment.companion.getActivity();
      if (activity != null)
         activity.showInterstitial();
      ReviewFragment paperFragment = new ReviewFragment();
      Bundle arguments = new Bundle();
      // The paper goes in as a serializable argument, so it comes along in the new fragment's
      // arguments bundle.
      arguments.putSerializable("bundle_paperdata", paperData);
      paperFragment.setArguments(arguments);
      activity = BaseFragment.companion.getActivity();
      if (activity != null)
         activity.showFragment(paperFragment, "Paper", true, true);

   }

   /**
    * With no papers (after an empty first reply, for example), the grid is hidden and the
    * empty-state layout shown instead.
    */
   public final void refreshList() {
      if (this.papers.size() > 0) {
         // The adapter gets a copy, so pages added to papers later do not show until the next
         // refreshList.
         ArrayList<PaperData> list = new ArrayList<>();
         list.addAll(this.papers);
         PastPaperAdapter adapter = this.paperAdapter;
         if (adapter == null) {
            Context context = this.getContext();
            if (context == null) {
               throw new NullPointerException();
            }
            this.paperAdapter = new PastPaperAdapter(context, list);
            this.gridView.setAdapter(this.paperAdapter);
         } else {
            // Refreshed in place, so the grid keeps its scroll position when a page arrives.
            adapter.setArrayList(list);
            adapter.notifyDataSetChanged();
         }

         this.gridView.setVisibility(View.VISIBLE);
         this.noPapersLayout.setVisibility(View.GONE);
      } else {
         this.gridView.setVisibility(View.GONE);
         this.noPapersLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * These static accessors let the anonymous listeners and callbacks read and write the
    * fragment's private state.
    */
   public static final boolean getFirstLoad(StudentPastPapersFragment $this) {
      return $this.firstLoad;
   }

   public static final ArrayList getPapers(StudentPastPapersFragment $this) {
      return $this.papers;
   }

   public static final boolean getLoading(StudentPastPapersFragment $this) {
      return $this.loading;
   }

   public static final boolean getLastPageReached(StudentPastPapersFragment $this) {
      return $this.lastPageReached;
   }

   public static final void setFirstLoad(StudentPastPapersFragment $this, boolean firstLoad) {
      $this.firstLoad = firstLoad;
   }

   // bit 1 of the mask drops the callback, bit 2 uses the page size as the length
   public static void loadPapersWithDefaults(StudentPastPapersFragment fragment, DoneCallback doneCallback, int expectedLength, int mask, Object unused) {
      // With mask 2, the caller's expectedLength of 0 is replaced by pageSize, 10, and the
      // callback is kept.
      if ((mask & 1) != 0) {
         doneCallback = null;
      }

      if ((mask & 2) != 0) {
         expectedLength = fragment.pageSize;
      }

      fragment.loadPapers(doneCallback, expectedLength);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased at run time, so the original throwable goes out unchanged
      // whatever T is inferred as.
      throw (T) thrown;
   }

   public static final class PaperDateComparator implements Comparator<PaperData> {

      // newest start date first; null papers and unparsable dates go last and compare as equal
      @Override
      public int compare(PaperData first, PaperData second) {
         // DateTime.parse throws rather than returning null, so the null check only guards the
         // successful-parse branch.
         try {
            DateTime firstDate = DateTime.parse(first.getStartedAt());
            AbstractInstant secondDate = DateTime.parse(second.getStartedAt());
            if (firstDate != null && secondDate != null) {
               return secondDate.compareTo(firstDate);
            }

            return 0;
         } catch (Exception e) {
            // If the first paper has a date and the second does not, this is
            // Boolean.compare(false, true), which is -1, so the dated paper sorts first.
            return Boolean.compare(!dated(first), !dated(second));
         }
      }

      /**
       * Reports whether the start date parses; for a null paper the call throws and this returns
       * false.
       */
      private static boolean dated(PaperData paper) {
         try {
            DateTime.parse(paper.getStartedAt());
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }
}
