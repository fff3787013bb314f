/*
 * Shows past papers in a paged grid for either the signed-in member or one of their child
 * accounts, picked from a horizontal account strip. Each resume fetches the child accounts,
 * rebuilds the strip with the signed-in member at index 0, and selects either the child passed in
 * the arguments or that first entry. Selecting a member goes through resetPapers, which empties
 * the list, bumps the reset counter and loads a first batch of 60. Scrolling near the end then
 * pages in 10 more at a time, skipping what is already loaded. Each reply is merged into
 * paperList, sorted newest first and copied into the adapter by showPapers.
 */
package com.elvenia.revise.paper

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.AccountAdapter
import com.elvenia.revise.adapter.PastPaperAdapter
import com.elvenia.revise.api.ChildAccountApi
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.ProfileInfo
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.dialog3.SearchableListDialog
import `in`.srain.cube.views.GridViewWithHeaderAndFooter
import org.joda.time.DateTime

class PastPapersFragment : BaseFragment() {
    private lateinit var btnBack: ImageView
    private lateinit var lblHeader: TextView
    private lateinit var layoutChildSelectHolder: RecyclerView
    private lateinit var gridContent: GridViewWithHeaderAndFooter
    private lateinit var progressView: View

    private lateinit var layoutNoPapers: LinearLayout
    private lateinit var lblNoPastPapers: TextView

    private lateinit var progressDialog: LoadingDialog

    /**
     * Account named by the bundle_childmember argument; once members are loaded, selectChild picks
     * it out by uid instead of taking the first entry.
     */
    private var selectedMember: AuthSession? = null
    /**
     * Position in memberList of the shown member; 0 is always the signed-in member, so any value
     * above 0 routes loads to the child-papers endpoint.
     */
    private var selectedIndex = 0
    private var paperAdapter: PastPaperAdapter? = null
    private lateinit var childAdapter: AccountAdapter
    /**
     * loading blocks a second request while one is in flight; endReached stops paging once a reply
     * came back short.
     */
    private var loading = false
    private var endReached = false
    /**
     * True from onResume until the first batch for the selected member has been handled, which
     * keeps the scroll listener from paging meanwhile.
     */
    private var refreshing = true
    // Counts the resets; a reply to a load started before the last reset is dropped.
    private var resets = 0

    /**
     * Id of the selected member, sent as the child id in getChildPapers.
     */
    private var selectedUid = ""
    /**
     * Loaded papers in display order; its size is the skip offset for the next page, and its
     * indices are used for grid positions on click.
     */
    private val paperList = ArrayList<PaperData>()
    private val memberList = ArrayList<AuthSession>()
    /**
     * Batch size for pages fetched by scrolling; the first batch after a reset asks for 60
     * instead.
     */
    private var pageSize = 10

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pastpapers, container, false)
        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        bindViews(view)

        progressDialog = LoadingDialog(context!!, "Please wait..")
        SearchableListDialog(context!!)

        try {
            // A missing argument bundle throws at arguments!!, and the catch then takes the same
            // path as a bundle without the key: no preselected child and the generic header.
            if (arguments!!.containsKey("bundle_childmember")) {
                selectedMember = arguments!!
                        .getSerializable("bundle_childmember") as AuthSession
            } else {
                selectedMember = null
                lblHeader.text = getString(R.string.pastpapers)
            }
        } catch (ex: Exception) {
            selectedMember = null
            lblHeader.text = getString(R.string.pastpapers)
        }

        // Until loadMembers replies, the strip shows only the signed-in member; tapping an entry
        // calls selectMember with its position.
        memberList.clear()
        memberList.add(MainActivity.member)
        childAdapter = AccountAdapter(context!!, memberList, object : IndexCallback {
            override fun onIndex(index: Int): Void? {
                selectMember(index)
                return null
            }
        })

        layoutChildSelectHolder.adapter = childAdapter

        return view
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts over: paging is held off and a stale loading flag cleared, then the
        // account list is fetched again, which ends in a fresh reset of the papers.
        refreshing = true
        loading = false
        progressDialog.show()
        loadMembers()
    }

    private fun loadMembers() {
        progressDialog.show()
        ChildAccountApi.INSTANCE.getChildAccounts(context!!,
                MainActivity.member.uid,
                MainActivity.member.accessToken,
                object : DataCallback {
                    override fun onData(request: ApiRequest): Void? {
                        handleMembers(request)
                        return null
                    }
                })
    }

    private fun handleMembers(request: ApiRequest) {
        // On success memberList is rebuilt with the signed-in member first and each child after
        // it, so indices stay aligned with the strip.
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                val arr = request.response!!.jsonArray

                memberList.clear()
                memberList.add(MainActivity.member)

                for (i in 0 until arr!!.length()) {
                    val item = arr.getJSONObject(i)

                    val profile = (ProfileInfo.Companion as ProfileInfo.Companion).parse(item)
                    // Child entries carry only the _id and the parsed profile with empty token
                    // fields; every paper request uses the signed-in member's uid and token.
                    val member = AuthSession(item.getString("_id"), "",
                            "", profile)

                    memberList.add(member)
                }

                childAdapter.setItems(memberList)
                childAdapter.notifyDataSetChanged()

                // A child passed in the arguments wins over the default first entry; either way a
                // reset and first load follow.
                if (selectedMember != null) {
                    selectChild(selectedMember!!.uid)
                } else {
                    selectMember(0)
                }
            } else {
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))

                // An expired or invalid token triggers a session refresh, after which the whole
                // member load runs again; any other error only shows a toast.
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            loadMembers()
                            return null
                        }
                    })
                } else {
                    Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
        }

        // Dismissed for every outcome; a retry after a session refresh shows the dialog again
        // through loadMembers.
        progressDialog.dismiss()
    }

    /**
     * Looks up uid in memberList, and with duplicates the last match wins. If nothing matches, no
     * reset runs, so the grid keeps its old content and refreshing stays true, which also keeps
     * scroll paging off.
     */
    fun selectChild(uid: String) {
        var found = false
        for (i in 0 until memberList.size) {
            val itm = memberList[i]

            if (itm.uid == uid) {
                selectedUid = itm.uid

                selectedIndex = i
                found = true
            }
        }

        if (found) {
            resetPapers(object: DoneCallback {
                override fun onDone(): Void? {
                    showPapers()
                    refreshing = false
                    return null
                }
            })
        }
    }

    fun showPapers() {
        if (paperList.size > 0) {
            // The adapter receives a copy, so later additions to paperList reach the grid only
            // through the next showPapers call. An adapter already set is refreshed in place, so
            // the grid keeps its scroll position when a page arrives.
            val adapterPapers = ArrayList<PaperData>()
            adapterPapers.addAll(paperList)

            if (paperAdapter == null) {
                paperAdapter = PastPaperAdapter(context!!, adapterPapers)
                gridContent.setAdapter(paperAdapter)
            } else {
                paperAdapter!!.arrayList = adapterPapers
                paperAdapter!!.notifyDataSetChanged()
            }

            layoutNoPapers.visibility = View.GONE
        } else {
            // With no papers only the empty-state layout is shown and the adapter is left as it
            // is.
            layoutNoPapers.visibility = View.VISIBLE
        }
    }

    /**
     * The header gets the bold face and the empty-state label the semibold one, both created from
     * the app's assets.
     */
    fun applyTypefaces() {
        val normal = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = normal

        val bold = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        lblNoPastPapers.typeface = bold
    }

    /**
     * Fetches the next batch of the selected child's papers. c is the count and the skip is the
     * current list size, so with 60 loaded and c at 10 the request covers items 60 to 69. The call
     * is ignored while a load runs or after the end was reached.
     */
    fun loadChildPapers(b: DoneCallback? =null, c: Int =pageSize) {
        if (!endReached && !loading) {
            loading = true

            progressView.visibility = View.VISIBLE

            val skip = paperList.size
            // The reset count at request time; if resetPapers runs before the reply arrives, the
            // counts differ and the reply is dropped without touching the list, the flags or the
            // callback.
            val reset = resets

            ChildAccountApi.INSTANCE.getChildPapers(context!!,
                    MainActivity.member.uid, MainActivity.member.accessToken,
                    selectedUid, true, c, skip,
                    object : DataCallback {
                        override fun onData(request: ApiRequest): Void? {
                            if (reset == resets) onChildPapersLoaded(request, b, c)
                            return null
                        }
                    })

            progressView.visibility = View.VISIBLE
        }
    }

    /**
     * Appends the parsed page, re-sorts the whole list and marks the end when fewer than c items
     * came back. b runs for every outcome, so showPapers and the caller's follow-up run even after
     * an error.
     */
    fun onChildPapersLoaded(request: ApiRequest, b: DoneCallback?, c: Int) {
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                val array = request.response!!.jsonArray!!

                for (i in 0 until array.length()) {
                    paperList.add(PaperData.companion.parse(array.getJSONObject(i)))
                }

                paperList.sortWith(DateComparator())

                // A reply shorter than the requested count c means there is nothing more to page.
                if (array.length() < c) {
                    endReached = true
                }
            } else {
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))

                // After a token refresh the load is retried with the default page size rather than
                // c; loading is cleared below before the refresh completes, so the retry is not
                // refused by this attempt's guard.
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object: DoneCallback {
                        override fun onDone(): Void? {
                            loadChildPapers(b)
                            return null
                        }
                    })
                }
            }
        }

        // Runs before loading is cleared, so any load that b starts through loadPapers or
        // loadChildPapers is refused.
        b?.onDone()

        progressDialog.dismiss()
        loading = false

        progressView.visibility = View.GONE
    }

    /**
     * Same paging as loadChildPapers, but for the signed-in member's own papers and with no child
     * id sent.
     */
    fun loadPapers(b: DoneCallback? =null, c: Int =pageSize) {
        if (!endReached && !loading) {
            loading = true

            progressView.visibility = View.VISIBLE

            val skip = paperList.size
            val reset = resets

            PaperApi.INSTANCE.getPapers(context!!,
                    MainActivity.member.uid, MainActivity.member.accessToken,
                    true, c, skip,
                    object : DataCallback {
                        override fun onData(request: ApiRequest): Void? {
                            if (reset == resets) onPapersLoaded(request, b, c)
                            return null
                        }
                    })

            progressView.visibility = View.VISIBLE
        }
    }

    /**
     * Mirrors onChildPapersLoaded: it appends, re-sorts, marks the end on a short reply, runs b
     * for every outcome and retries with pageSize after a token refresh.
     */
    fun onPapersLoaded(request: ApiRequest, b: DoneCallback?, c: Int) {
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                val array = request.response!!.jsonArray!!

                for (i in 0 until array.length()) {
                    paperList.add(PaperData.companion.parse(array.getJSONObject(i)))
                }

                paperList.sortWith(DateComparator())

                if (array.length() < c) {
                    endReached = true
                }
            } else {
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))

                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object: DoneCallback {
                        override fun onDone(): Void? {
                            loadPapers(b)
                            return null
                        }
                    })
                }
            }
        }

        b?.onDone()

        progressDialog.dismiss()
        loading = false

        progressView.visibility = View.GONE
    }

    /**
     * Wires the header, the horizontal account strip, and the paper grid with its progress footer
     * and paging scroll listener; called from onCreateView before any adapter is set.
     */
    fun bindViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnBack.setOnClickListener(BackClickListener)

        lblHeader = view.findViewById(R.id.lblHeader)

        val gridLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        layoutChildSelectHolder = view.findViewById(R.id.layoutChildSelectHolder)
        layoutChildSelectHolder.layoutManager = gridLayoutManager
        layoutChildSelectHolder.visibility = View.VISIBLE

        gridContent = view.findViewById(R.id.gridContent)
        gridContent.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                openPaper(paperList[position])
            }
        }
        // The footer is made visible when a request is sent and hidden when its reply is handled.
        progressView = layoutInflater.inflate(R.layout.progress_indicator, null)
        gridContent.addFooterView(progressView)

        gridContent.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // refreshing stays true from onResume until the first reset after a member change
                // completes, so scrolling during the initial load never starts a second request.
                if (!refreshing && !endReached) {
                    // fetch the next page once the list nears its end
                    if (totalItemCount - firstVisibleItem <= paperList.size - paperList.size / 4) {
                        // Example: with 60 papers the bound above is 60 - 60 / 4 = 45, so paging
                        // starts once no more than 45 positions remain from the first visible one
                        // to the end. Only a child selection, index above 0, uses the child
                        // endpoint.
                        if (!endReached && !loading) {
                            if (selectedIndex > 0) {
                                loadChildPapers(object: DoneCallback {
                                    override fun onDone(): Void? {
                                        showPapers()
                                        return null
                                    }
                                })
                            } else {
                                loadPapers(object: DoneCallback {
                                    override fun onDone(): Void? {
                                        showPapers()
                                        return null
                                    }
                                })
                            }
                        }
                    }
                }
            }
        })

        layoutNoPapers = view.findViewById(R.id.layoutNoPapers)
        lblNoPastPapers = view.findViewById(R.id.lblNoPastPapers)
        layoutNoPapers.visibility = View.VISIBLE

        applyTypefaces()
    }

    /**
     * Starts over for the member at selectedIndex and loads a first batch of 60, passing d as the
     * callback for that batch.
     */
    fun resetPapers(d: DoneCallback?) {
        paperList.clear()

        // Here the adapter is given paperList itself, so the grid empties at once; showPapers
        // later swaps in a copy.
        if (paperAdapter == null) {
            paperAdapter = PastPaperAdapter(context!!, paperList)
            gridContent.setAdapter(paperAdapter)
        } else {
            paperAdapter!!.arrayList = paperList
            paperAdapter?.notifyDataSetChanged()
        }

        // Cleared after emptying the list so the first page for the new member is not blocked by
        // the previous member's end state, or by a load still running for the previous one,
        // whose reply is then dropped.
        endReached = false
        loading = false
        resets++

        childAdapter.setSelectedPosition(selectedIndex)
        // The strip highlights the selected entry first. 3 * 20 asks for 60 papers, and a reply
        // with fewer marks the end at once.
        if (selectedIndex > 0) {
            loadChildPapers(d, 3 * 20)
        } else {
            loadPapers(d, 3 * 20)
        }
    }

    /**
     * Hands the tapped paper to a ReviewFragment through its arguments under bundle_paperdata and
     * shows it through the activity; nothing happens if the activity reference is null.
     */
    fun openPaper(paperData: PaperData) {
        val frag = ReviewFragment()
        val bundle = Bundle()
        bundle.putSerializable("bundle_paperdata", paperData)
        frag.arguments = bundle

        BaseFragment.companion.activity?.showFragment(frag, "Paper", true, true)
    }

    // newest papers first
    class DateComparator : Comparator<PaperData> {
        /**
         * Orders by startedAt with later dates first. If either date fails to parse, the catch
         * orders by failure alone: an unparseable o1 against a parseable o2 gives
         * true.compareTo(false) = 1, placing o1 after, and two unparseable papers compare equal.
         */
        override fun compare(o1: PaperData?, o2: PaperData?): Int {
            return try {
                val firstDate = DateTime.parse(o1!!.startedAt)
                val secondDate = DateTime.parse(o2!!.startedAt)

                if (firstDate != null && secondDate != null) {
                    secondDate.compareTo(firstDate)
                } else {
                    0
                }
            } catch (e: Exception) {
                // Papers without a readable start date go after the dated ones.
                runCatching { DateTime.parse(o1!!.startedAt) }.isFailure
                        .compareTo(runCatching { DateTime.parse(o2!!.startedAt) }.isFailure)
            }
        }

    }

    /**
     * Stateless listener shared by every instance that forwards the back button to the main
     * activity's back handling.
     */
    object BackClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MainActivity.instance!!.onBackPressed()
        }
    }

    /**
     * Called from a tap on the account strip and after members load; an index past the end is
     * ignored. The done callback shows the first batch and then lets scrolling page again.
     */
    fun selectMember(index: Int) {
        if (index < memberList.size) {
            val member = memberList[index]

            selectedUid = member.uid

            selectedIndex = index

            resetPapers(object: DoneCallback {
                override fun onDone(): Void? {
                    showPapers()

                    refreshing = false
                    return null
                }
            })
        }
    }

}
