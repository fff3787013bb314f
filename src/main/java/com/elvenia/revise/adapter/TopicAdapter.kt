/*
 * Supplies rows for a list widget from a list of Topic objects. Each row shows the topic label and
 * a star rating derived from the topic's proficiency. getView either inflates a new row or reuses
 * a recycled one through the ViewHolder kept in its tag. It then sets a click that reports the row
 * position to the optional listener, and calls bindTopic to apply the background, label and
 * rating. The count and the rows are read straight from arrayList, so the widget shows whatever
 * that list holds when it next asks.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.elvenia.revise.R
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.Topic

/**
 * backgroundResId is applied to every row on each bind. When listener is null, row clicks do
 * nothing.
 */
class TopicAdapter (private val context: Context, var arrayList: ArrayList<Topic>, private var backgroundResId: Int = R.drawable.panel_corner, private val listener: IndexCallback?) : BaseAdapter() {
    override fun getCount(): Int {
        return arrayList.size
    }

    override fun getItem(i: Int): Any {
        return arrayList[i]
    }

    /**
     * The id is just the position, so it follows the row's place in the list, not the topic it
     * shows.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    fun bindTopic(view: ViewHolder, topic: Topic) {

        view.layout!!.setBackgroundResource(backgroundResId)
        view.label!!.text = topic.label

        // A negative proficiency hides the bar altogether, which differs from 0: zero still shows
        // the bar with no stars filled.
        if(topic.proficiency < 0) {
            view.ratingBar!!.visibility = View.GONE
        }
        else {

            view.ratingBar!!.visibility = View.VISIBLE

            // Proficiency is shown as 0 to 3 stars in half-star steps
            when {
                // The ranges cover every non-negative value, so exactly one branch applies. For
                // example, 60 falls in 50..69 and gives 1.5 stars, 85 gives 2.5, and 150 gives 3.
                topic.proficiency == 0 -> view.ratingBar!!.rating = 0f
                (topic.proficiency > 0 && topic.proficiency <= 10) -> view.ratingBar!!.rating = 0.5f
                (topic.proficiency > 10 && topic.proficiency <= 49) -> view.ratingBar!!.rating = 1f
                (topic.proficiency > 49 && topic.proficiency <= 69) -> view.ratingBar!!.rating = 1.5f
                (topic.proficiency > 69 && topic.proficiency <= 84) -> view.ratingBar!!.rating = 2f
                (topic.proficiency > 84 && topic.proficiency < 100) -> view.ratingBar!!.rating = 2.5f
                topic.proficiency >= 100 -> view.ratingBar!!.rating = 3f
            }
        }

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var holder: ViewHolder
        var view: View

        // Only a freshly inflated row gets its holder and typeface. Recycled rows keep them.
        if(convertView == null) {

            val item = inflater.inflate(R.layout.listitem_topic, parent, false) as RelativeLayout

            holder = ViewHolder()
            holder.layout = item

            holder.label = item.findViewById(R.id.lblTopic)
            holder.ratingBar = item.findViewById(R.id.ratingTopic)

            // The typeface is loaded from assets once per inflated row and is not shared between
            // rows.
            val typeface : Typeface? = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
            holder.label!!.typeface  = typeface

            item.tag = holder
            view = item

        }
        else {

            view = convertView
            holder = convertView.tag as ViewHolder

        }

        // The listener is set again on every call because a recycled row may have been bound to
        // another position, and this lambda captures the current one.
        holder.layout!!.setOnClickListener {
            listener?.onIndex(position)
        }

        bindTopic(holder, arrayList[position])

        return view

    }

    /**
     * Holds the row's views, found once at inflation so that later binds skip the lookups. The
     * fields stay null until getView fills them.
     */
    class ViewHolder {

        var label: TextView? = null
        var ratingBar: RatingBar? = null
        var layout: RelativeLayout? = null

    }

}
