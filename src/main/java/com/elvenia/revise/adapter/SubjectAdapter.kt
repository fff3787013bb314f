/*
 * Shows one card per Subject with its label, a subject colour and icon, and a half-star rating
 * taken from its proficiency. Row taps are reported by position through the optional
 * IndexCallback. getView inflates a row only when the list gives no recycled view, caches its
 * child views in a ViewHolder stored as the view's tag, then binds the subject at that position
 * through bindSubject.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.Subject
import java.util.Locale

class SubjectAdapter(
    private val context: Context,
    var arrayList: ArrayList<Subject>,
    val listener: IndexCallback?
) : BaseAdapter() {

    /**
     * Treats proficiency directly as a percentage. A negative value hides the rating bar. Any
     * other value maps to half stars, for example 50 to 1.5 and 100 or above to 3.
     */
    fun bindSubject(view: ViewHolder, subject: Subject) {
        view.title!!.text = subject.label

        val ratingRaw = subject.proficiency
        if (ratingRaw < 0) {
            view.rating!!.visibility = View.GONE
        } else {
            view.rating!!.visibility = View.VISIBLE
            val r = when (ratingRaw) {
                0 -> 0.0f
                in 1..10 -> 0.5f
                in 11..49 -> 1.0f
                in 50..69 -> 1.5f
                in 70..84 -> 2.0f
                in 85..99 -> 2.5f
                else -> if (ratingRaw >= 100) 3.0f else null
            }
            if (r != null) {
                view.rating!!.rating = r
            }
        }
        // Labels are compared upper-cased under Locale.ROOT; any unknown subject gets a white card
        // and the default icon.
        when (subject.label.uppercase(Locale.ROOT)) {
            "SCIENCE" -> {
                view.card!!.setCardBackgroundColor(ContextCompat.getColor(context, R.color.science))
                view.icon!!.setImageResource(R.drawable.subject_icon_science)
            }
            "MATHEMATICS" -> {
                view.card!!.setCardBackgroundColor(ContextCompat.getColor(context, R.color.math))
                view.icon!!.setImageResource(R.drawable.subject_icon_math)
            }
            "ENGLISH" -> {
                view.card!!.setCardBackgroundColor(ContextCompat.getColor(context, R.color.english))
                view.icon!!.setImageResource(R.drawable.subject_icon_english)
            }
            else -> {
                view.card!!.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
                view.icon!!.setImageResource(R.drawable.subject_icon_default)
            }
        }
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun getItem(position: Int): Any {
        return arrayList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The list passes each visible position here, and a recycled row's holder is rebound to the
     * new subject.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var viewHolder: ViewHolder
        if (view == null) {
            view = inflater.inflate(
                R.layout.listitem_subject,
                parent,
                false
            )
            viewHolder = ViewHolder()
            (view as RelativeLayout).run {
                viewHolder.root = this
                viewHolder.card = findViewById(R.id.layoutCard)
                viewHolder.title = findViewById(R.id.lblSubject)
                viewHolder.icon = findViewById(R.id.imgSubject)
                viewHolder.rating = findViewById(R.id.ratingSubject)
            }
            viewHolder.title!!.typeface = Typeface.createFromAsset(
                context.assets,
                "Montserrat-SemiBold.otf"
            )
            // Storing the holder in the tag lets later calls on a recycled view skip the child
            // lookups and the font loading.
            view?.tag = viewHolder

        } else {
            viewHolder = convertView?.tag as ViewHolder
        }
        // Rebound on every call so a recycled row reports its current position
        viewHolder.root!!.setOnClickListener {
            // With a null listener, taps do nothing.
            listener?.onIndex(position)
        }
        bindSubject(viewHolder, arrayList[position])
        return view!!
    }

    /**
     * Holds the row root for click handling plus the views that bindSubject writes into.
     */
    class ViewHolder {
        var root: RelativeLayout? = null
        var card: CardView? = null
        var icon: ImageView? = null
        var title: TextView? = null
        var rating: RatingBar? = null
    }
}
