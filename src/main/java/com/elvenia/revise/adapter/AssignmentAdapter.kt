/*
 * Adapts a list of assignment records to the rows of a list view, one row per record. `getView`
 * inflates a row only when no recycled view is given, and stores the found child views in a
 * `ViewHolder` kept in the view's tag. Each later call reads the holder back and rebinds every
 * label from the record at that position. Labels come from string resources and the shared
 * `MainActivity.grades` array. The row's circle and icon are chosen from the subject label, and
 * the time label from how old the creation timestamp is.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.support.PasswordValidator
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * List adapter for assignments: each row shows mode or topic, grade and subject, difficulty and a
 * relative creation time.
 */
class AssignmentAdapter : BaseAdapter {
    /**
     * Backing list read directly by position in `getCount`, `getItem` and `getView`; it is the
     * caller's list, not a copy, so changes to it show after the list is redrawn.
     */
    var assignments: ArrayList<PaperData>
    internal var context: Context

    /**
     * Day and short month name (for example "07-Mar"), used for records created before yesterday.
     */
    internal val dateFormat = DateTimeFormat.forPattern("dd-MMM")
    /**
     * 12-hour clock with an AM/PM marker, used for records created today.
     */
    internal val timeFormat = DateTimeFormat.forPattern("hh:mm a")

    /**
     * Matches on the upper-cased label, so "Science" and "SCIENCE" both pick the science circle
     * and icon; any other label falls to the default pair. The holder's `background` and `icon`
     * must already be set, which `getView` does before calling this.
     */
    internal fun applySubjectStyle(view: ViewHolder, subjectText: String) {
        when (subjectText.uppercase()) {
            "MATHEMATICS" -> {
                view.background!!.setBackgroundResource(R.drawable.circle_asset_math)
                view.icon!!.setImageResource(R.drawable.subject_icon_math)
            }

            "SCIENCE" -> {
                view.background!!.setBackgroundResource(R.drawable.circle_asset_science)
                view.icon!!.setImageResource(R.drawable.subject_icon_science)
            }

            "ENGLISH" -> {
                view.background!!.setBackgroundResource(R.drawable.circle_asset_english)
                view.icon!!.setImageResource(R.drawable.subject_icon_english)
            }

            else -> {
                view.background!!.setBackgroundResource(R.drawable.circle_asset_default)
                view.icon!!.setImageResource(R.drawable.subject_icon_default)
            }
        }
    }

    constructor(context: Context, arrayList: ArrayList<PaperData>) {
        this.context = context
        this.assignments = arrayList
    }

    override fun getCount(): Int {
        return assignments.size
    }

    override fun getItem(pos: Int): Any {
        return assignments[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * Rows are recycled: the views are looked up and the fonts loaded only when `v` is null,
     * otherwise the holder comes from the tag. Every text is set again on each call so a reused
     * row shows nothing from its last record.
     */
    override fun getView(position: Int, v: View?, parent: ViewGroup?): View? {
        var holder: ViewHolder
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var itemView: View?
        if (v == null) {
            itemView = li.inflate(R.layout.listitem_eassignment, parent, false)
            holder = ViewHolder()
            holder.background = itemView!!.findViewById(R.id.backgroundSubject)
            holder.icon = itemView.findViewById(R.id.imgSubject)
            holder.modeTopic = itemView.findViewById(R.id.lblModeTopic)
            holder.gradeSubject = itemView.findViewById(R.id.lblGradeSubject)
            holder.time = itemView.findViewById(R.id.lblTime)
            holder.difficulty = itemView.findViewById(R.id.lblDifficulty)

            // The font files are read from assets again for each newly inflated row, but not for
            // reused rows.
            val font1 = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
            holder.difficulty!!.typeface = font1

            val font2 = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
            holder.modeTopic!!.typeface = font2

            val font3 = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")
            holder.gradeSubject!!.typeface = font3
            holder.time!!.typeface = font3

            itemView.tag = holder
        } else {
            itemView = v
            holder = itemView.tag as ViewHolder
        }

        val paperData = assignments[position]
        var str = ""
        // "timeAttack" is checked first, so such a record never shows the revision label even if
        // its mode is "topic"; topic mode needs a non-null `topic` or the `!!` throws.
        if (paperData.type == "timeAttack") {
            str = context.getString(R.string.timeattack)
        } else if (paperData.mode == "topic")
            str = context.getString(R.string.revision) + " - " + paperData.topic!!.label
        else
            str = context.getString(R.string.assessment)
        holder.modeTopic!!.text = str

        // Grades 0 to 10 index the shared grades array; any other value leaves an empty grade, so
        // grade 11 with subject "Science" shows " Science" with a leading space.
        when (paperData.grade) {
            0 -> str = MainActivity.grades[0]
            1 -> str = MainActivity.grades[1]
            2 -> str = MainActivity.grades[2]
            3 -> str = MainActivity.grades[3]
            4 -> str = MainActivity.grades[4]
            5 -> str = MainActivity.grades[5]
            6 -> str = MainActivity.grades[6]
            7 -> str = MainActivity.grades[7]
            8 -> str = MainActivity.grades[8]
            9 -> str = MainActivity.grades[9]
            10 -> str = MainActivity.grades[10]
            else -> str = ""
        }
        str += " " + paperData.subject!!.label
        holder.gradeSubject!!.text = str
        // `subject` must be non-null here as well as on the line above.
        applySubjectStyle(holder, paperData.subject!!.label)

        // 0 means random and 1 to 3 mean easy to hard; other values leave the label blank.
        when (paperData.difficulty) {
            0 -> str = context.getString(R.string.random)
            1 -> str = context.getString(R.string.easy)
            2 -> str = context.getString(R.string.medium)
            3 -> str = context.getString(R.string.hard)
            else -> str = ""
        }
        holder.difficulty!!.text = str

        // `DateTime.parse` expects an ISO-8601 string and throws on null or other formats; the
        // result is moved to the device's zone before the today and yesterday checks.
        val createdAt: DateTime = DateTime.parse(paperData.createdAt).withZone(DateTimeZone.getDefault())
        val date = DateTime.now().withZone(DateTimeZone.getDefault())
        // Today shows the time, yesterday a label, anything older the date
        if (PasswordValidator.isToday(createdAt)) {
            holder.time!!.text = createdAt.toString(timeFormat)
        } else if (PasswordValidator.isYesterday(createdAt)) {
            holder.time!!.text = context.getString(R.string.yesterday)
        } else {
            holder.time!!.text = createdAt.toString(dateFormat)
        }

        return itemView
    }

    /**
     * Caches the six child views of one inflated row so a recycled row needs no new `findViewById`
     * calls.
     */
    class ViewHolder {
        var background: FrameLayout? = null
        var modeTopic: TextView? = null
        var gradeSubject: TextView? = null
        var time: TextView? = null
        var difficulty: TextView? = null
        var icon: ImageView? = null
    }
}
