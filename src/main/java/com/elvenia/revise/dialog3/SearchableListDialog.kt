/*
 * Shows a full-screen list picker whose rows can be narrowed by typing in a search field. showList
 * or showStringList rebuilds the item list, the row-to-item index map and the adapter through
 * populateList, sets a click listener and shows the dialog. Each keystroke then calls filterItems,
 * which refills the visible rows and the index map together. A tap reports the picked item to the
 * caller's callback, either as its position in the full list or as its string, and closes the
 * dialog.
 */
package com.elvenia.revise.dialog3

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.adapter.TypefaceListAdapter
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.callback.StringCallback

class SearchableListDialog(context: Context) : Dialog(context, R.style.AppTheme) {

    lateinit var headerLabel: TextView
    lateinit var searchField: EditText
    lateinit var listView: ListView
    lateinit var closeButton: ImageButton

    /**
     * Holds every item of the current list in its original order; its positions are the indices
     * passed to callbacks.
     */
    private var items: ArrayList<FilterableItem> = ArrayList()
    // Maps each visible row to its position in the full item list
    lateinit var displayIndices: ArrayList<Int>
    /**
     * These are the strings shown as rows, kept in step with displayIndices so that row n shows
     * the item at displayIndices[n].
     */
    lateinit var displayList: ArrayList<String>

    lateinit var adapter: TypefaceListAdapter

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_list)

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Pan mode shifts the window when the keyboard opens, so the focused search field stays
        // visible and the layout is not resized.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        try {
            window!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.translucentblack)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        window!!.setWindowAnimations(R.style.DialogStyle)
        items = ArrayList()
        initViews()
        // This runs after initViews, which assigns the header and search views that get styled
        // here.
        applyFonts()
    }

    private fun initViews() {
        closeButton = window!!.findViewById(R.id.btnBack)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        searchField = window!!.findViewById(R.id.textSearch)
        headerLabel = window!!.findViewById(R.id.lblHeader)

        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Filtering runs on every edit, including deleting back to an empty query. It relies
            // on populateList having already set displayIndices, displayList and adapter, since
            // these are lateinit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterItems(s.toString())
            }
        })

        listView = window!!.findViewById(R.id.popup_listView)
    }

    @JvmOverloads fun showList(listItems: ArrayList<String>, action: IndexCallback, title: String = "") {
        populateList(title, listItems)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // displayIndices turns the tapped row into the full-list index. For example, when
                // the rows show items 0 and 2, tapping row 1 passes 2.
                val index = displayIndices[position]
                action.onIndex(index)
                // Here the callback runs before the dialog closes.
                dismiss()
            }
        })

        show()
    }

    fun showStringList(listItems: ArrayList<String>, action: StringCallback, title: String) {
        populateList(title, listItems)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val index = displayIndices[position]
                // items was built from listItems in the same order, so the mapped index picks the
                // matching caller string.
                val item = listItems[index]
                action.onString(item)
                dismiss()
            }
        })

        show()
    }

    // Rebuilds the visible rows from the items matching the query; an empty query shows all
    fun filterItems(value: String) {
        displayIndices.clear()
        displayList.clear()
        if (value.length > 0) {
            for (item in items) {
                if (item.matches(value)) {
                    // FilterableItem is no data class, so indexOf finds this very item and a
                    // duplicate label still maps to its own index.
                    displayIndices.add(items.indexOf(item))
                    displayList.add(item.value)
                }
            }

        } else {
            for (item in items) {
                displayIndices.add(items.indexOf(item))
                displayList.add(item.value)
            }
        }
        adapter.setItems(displayList)
        adapter.notifyDataSetChanged()

    }

    private fun applyFonts() {
        var boldFont = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
        headerLabel.setTypeface(boldFont)

        var normalFont = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")
        searchField.setTypeface(normalFont)

    }

    fun populateList(title: String, listItems: ArrayList<String>) {
        // A non-empty title shows the header and hides the search field, so only an untitled list
        // can be searched.
        if (title.length > 0) {
            headerLabel.text = title
            headerLabel.visibility = View.VISIBLE
            searchField.visibility = View.GONE
        } else {
            headerLabel.visibility = View.GONE
            searchField.visibility = View.VISIBLE
        }

        // Each call starts with fresh lists, so nothing from a previous list remains. At first
        // every row maps to the item at the same index.
        items = ArrayList<FilterableItem>()
        displayIndices = ArrayList<Int>()

        var index = 0
        for (item in listItems) {
            items.add(FilterableItem(item))
            displayIndices.add(index)
            index++
        }

        // This is a copy, so clearing and refilling it in filterItems leaves the caller's list
        // untouched.
        displayList = ArrayList(listItems)

        adapter = TypefaceListAdapter(context, displayList, R.color.black, "Montserrat-Regular.otf", R.color.black, "Montserrat-Regular.otf")
        listView.adapter = adapter
    }
}
