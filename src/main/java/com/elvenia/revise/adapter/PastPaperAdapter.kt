/*
 * Fills a list with one card per past paper in arrayList, and reuses rows through a ViewHolder
 * kept in each row's tag. getView inflates a row and sets its fonts only when the list hands it no
 * recycled view. On every call it then rewrites the title, the details line, the difficulty label
 * and the star rating for the paper at that position. bindPaper then sets the subject colour and
 * the mode icon.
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
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.model.PaperData
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * arrayList is read directly on every call, so the list shows changes to it or a replaced list
 * only after the owner calls notifyDataSetChanged.
 */
class PastPaperAdapter(
    private val context: Context,
    var arrayList: ArrayList<PaperData>
) : BaseAdapter() {
    /**
     * Shows a two-digit day, a short month name and a four-digit year; the month name follows the
     * device's default locale.
     */
    private val dateDisplayForm = DateTimeFormat.forPattern("dd MMM yyyy")
    private val timeFormat = DateTimeFormat.forPattern("hh:mm a")

    /**
     * Sets the card colour from the subject and the icon from the mode. paper.subject must not be
     * null, or the !! throws.
     */
    fun bindPaper(view: ViewHolder, paper: PaperData) {
        // Upper-casing under Locale.ROOT makes the match independent of the device language; any
        // unmatched label falls back to gray.
        val bgColour = when (paper.subject!!.label.uppercase(Locale.ROOT)) {
            "SCIENCE" -> R.color.science
            "MATHEMATICS" -> R.color.math
            "ENGLISH" -> R.color.english
            else -> R.color.gray
        }
        view.card!!.setCardBackgroundColor(ContextCompat.getColor(context, bgColour))
        // A "topic" mode paper gets the revision icon even if its type is "timeAttack", because
        // mode is checked first.
        val icon = when {
            paper.mode == "topic" -> R.drawable.icon_revision
            paper.type == "timeAttack" -> R.drawable.icon_time
            else -> R.drawable.icon_assessment
        }
        view.icon!!.setImageResource(icon)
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

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var viewHolder: ViewHolder
        // A new row needs inflating, holder caching and font loading; a recycled row skips all of
        // this and only rebinds below.
        if (view == null) {
            view = inflater.inflate(
                R.layout.listitem_pastpaper,
                parent,
                false
            )
            viewHolder = ViewHolder()
            view!!.run {
                viewHolder.card = findViewById(R.id.layoutCard)
                viewHolder.icon = findViewById(R.id.imgMode)
                viewHolder.title = findViewById(R.id.lblModeTopic)
                viewHolder.details = findViewById(R.id.lblGradeSubject)
                viewHolder.difficulty = findViewById(R.id.lblDifficulty)
                viewHolder.rating = findViewById(R.id.ratingPaper)
            }
            // createFromAsset loads the font file on each call, so it runs once per inflated row,
            // not once per bind.
            viewHolder.difficulty!!.typeface = Typeface.createFromAsset(
                context.assets,
                "Montserrat-SemiBold.otf"
            )

            viewHolder.title!!.typeface = Typeface.createFromAsset(
                context.assets,
                "Montserrat-Bold.otf"
            )

            viewHolder.details!!.typeface = Typeface.createFromAsset(
                context.assets,
                "Montserrat-Regular.otf"
            )

            view?.tag = viewHolder

        } else {
            // Works only if every recycled view came from this adapter, since the cast to
            // ViewHolder would otherwise fail.
            viewHolder = convertView?.tag as ViewHolder
        }

        val paper = arrayList[position]

        // Grades 0 to 10 pick the matching MainActivity.grades entry; any other grade leaves the
        // grade part blank.
        var details = when (paper.grade) {
            0 -> MainActivity.grades[0]
            1 -> MainActivity.grades[1]
            2 -> MainActivity.grades[2]
            3 -> MainActivity.grades[3]
            4 -> MainActivity.grades[4]
            5 -> MainActivity.grades[5]
            6 -> MainActivity.grades[6]
            7 -> MainActivity.grades[7]
            8 -> MainActivity.grades[8]
            9 -> MainActivity.grades[9]
            10 -> MainActivity.grades[10]
            else -> ""
        }
        var date = ""
        // Parses startedAt, moves it into the device time zone and formats it. Any parsing failure
        // leaves date empty rather than breaking the row.
        try {
            date = DateTime.parse(paper.startedAt).withZone(DateTimeZone.getDefault()).toString(dateDisplayForm)
        } catch (e: Exception) {
            //ignore
        }
        if (paper.mode == "topic") {
            viewHolder.title!!.text = "${context.getString(R.string.revision)} - ${paper.topic!!.label}"
            // Topic papers always append the date, so an empty date still leaves a trailing
            // separator; the two branches below drop it.
            details = "${details} \u2219 ${paper.subject!!.label} \u2219 ${date}"
        } else if (paper.type == "timeAttack") {
            viewHolder.title!!.text = "${context.getString(R.string.timeattack)} - ${paper.subject!!.label}"
            details = if (date.isNotEmpty()) "${details} \u2219 $date" else "${details}"
        } else {
            viewHolder.title!!.text =
                "${context.getString(R.string.assessment)} - ${paper.subject!!.label}"
            details = if (date.isNotEmpty()) "${details} \u2219 $date" else "${details}"
        }
        viewHolder.details!!.text = details
        bindPaper(viewHolder, paper)
        val difficulty = when (paper.difficulty) {
            0 -> context.getString(R.string.random)
            1 -> context.getString(R.string.easy)
            2 -> context.getString(R.string.medium)
            3 -> context.getString(R.string.hard)
            else -> ""
        }
        viewHolder.difficulty!!.text = difficulty
        // Example: 7 of 10 answered correctly gives 70.0, so proficiency is 70. With no questions
        // and no correct answers the ratio is NaN, and toInt turns that into 0.
        val proficiencyRaw =
            (paper.correctlyAnswered.size.toDouble() / paper.questions.size.toDouble()) * 100
        val proficiency = proficiencyRaw.toInt()
        if (proficiency < 0) {
            viewHolder.rating!!.visibility = View.GONE
        } else {
            viewHolder.rating!!.visibility = View.VISIBLE
            // Buckets map the percentage to half stars. Example: 2 of 3 correct gives 66.67,
            // truncated to 66, which falls in 50..69 and shows 1.5 stars.
            when (proficiency) {
                0 -> viewHolder.rating!!.rating = 0.0f
                in 1..10 -> viewHolder.rating!!.rating = 0.5f
                in 11..49 -> viewHolder.rating!!.rating = 1.0f
                in 50..69 -> viewHolder.rating!!.rating = 1.5f
                in 70..84 -> viewHolder.rating!!.rating = 2.0f
                in 85..99 -> viewHolder.rating!!.rating = 2.5f
                else -> if (proficiency >= 100) viewHolder.rating!!.rating = 3.0f
            }
        }

        return view!!
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated row and not on every
     * scroll.
     */
    class ViewHolder {
        var card: CardView? = null
        var icon: ImageView? = null
        var title: TextView? = null
        var details: TextView? = null
        var difficulty: TextView? = null
        var rating: RatingBar? = null
    }
}
