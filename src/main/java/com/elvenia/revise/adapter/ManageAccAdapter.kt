/*
 * Shows one list row per AuthSession, reusing inflated rows through a ViewHolder kept in each
 * view's tag. getView inflates and sets fonts only when no recycled view is passed in, then
 * rebinds every field on each call: the name, an admin marker or a current-paper summary, and an
 * avatar. Every branch sets each label's text and visibility, so a recycled row never shows a
 * previous item's state. getCount and getItem read items directly, so they follow whatever list is
 * assigned to it.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.support.PasswordValidator
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class ManageAccAdapter(private val context: Context, var items: ArrayList<AuthSession>) : BaseAdapter() {
    /**
     * Built once and shared by all rows; "dd-MMM" turns a start on 5 March into "05-Mar" (month
     * text follows the locale).
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd-MMM")
    /**
     * 12-hour clock, so a start at 14:05 prints "02:05 PM".
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormat.forPattern("hh:mm a")

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they change when the list is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.listitem_account, parent, false)

            holder = ViewHolder()
            holder.nameLabel = view.findViewById(R.id.lblName)
            holder.adminLabel = view.findViewById(R.id.lblAdmin)
            holder.paperLayout = view.findViewById(R.id.layoutCurrentPaper)
            holder.currentPaperLabel = view.findViewById(R.id.lblCurrentPaper)
            holder.currentPaperDateLabel = view.findViewById(R.id.lblCurrentPaperDate)
            holder.avatarImage = view.findViewById(R.id.imgAvatar)

            // Fonts are loaded only when a row is inflated; recycled rows keep the typefaces set
            // here.
            val montTypeReg: Typeface = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")
            holder.currentPaperLabel.typeface = montTypeReg
            holder.currentPaperDateLabel.typeface = montTypeReg

            val montTypeSB: Typeface = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
            holder.nameLabel.typeface = montTypeSB
            holder.adminLabel.typeface = montTypeSB

            // The holder goes in the tag so the recycle branch can cast it back, which works only
            // for views this adapter inflated.
            view.tag = holder
        }
        else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val tempUser = items[position]
        holder.nameLabel.text = tempUser.userProfile.name

        // Position 0 is always labelled as the admin and shows no paper summary, whatever its data
        // holds.
        if (position == 0) {
            holder.adminLabel.text = "Admin"
            holder.paperLayout.visibility = View.GONE
        }
        else {
            holder.adminLabel.text = ""
            holder.paperLayout.visibility = View.VISIBLE

            var grade = ""
            // A grade outside 0..10 leaves grade empty, so the summary drops its prefix; grade 3
            // instead puts gradeShort[3] and a space before the subject.
            when (tempUser.userProfile.grade) {
                in 0..10 -> {
                    grade = MainActivity.gradeShort[tempUser.userProfile.grade]
                }
            }

            // For non-admin rows, a null currentPaper or paperId throws here.
            val tempPaper = tempUser.userProfile.currentPaper!!
            // An empty paperId means no paper in progress, so the paper label is emptied, as a new
            // row's is, and the date label is hidden.
            if (tempPaper.paperId!!.isNotEmpty()) {
                val line1: String
                // A timeAttack type wins over mode; any mode other than "topic" falls through to
                // the revision label, giving "<subject> - <revision text>".
                if (tempPaper.type == "timeAttack") {
                    line1 = if (grade.isBlank()) "${tempPaper.subject!!.label} - ${context.getString(R.string.timeattack)}" else "$grade ${tempPaper.subject!!.label} - ${context.getString(R.string.timeattack)}"
                }
                else if (tempPaper.mode == "topic") {
                    line1 = if (grade.isBlank()) "${tempPaper.subject!!.label} - ${tempPaper.topic!!.label}" else "$grade ${tempPaper.subject!!.label} - ${tempPaper.topic!!.label}"
                }
                else {
                    line1 = if (grade.isBlank()) "${tempPaper.subject!!.label} - ${context.getString(R.string.revision)}" else "$grade ${tempPaper.subject!!.label} - ${context.getString(R.string.revision)}"
                }

                holder.currentPaperLabel.text = line1
                holder.currentPaperDateLabel.visibility = View.VISIBLE

                // DateTime.parse reads an ISO-8601 string; moving it to the device zone makes the
                // today/yesterday checks use local days.
                val startedAt: DateTime = DateTime.parse(tempPaper.startedAt).withZone(DateTimeZone.getDefault())
                val now: DateTime = DateTime.now().withZone(DateTimeZone.getDefault())

                // A start today shows its time, one yesterday shows the yesterday string, and
                // anything older shows the short date.
                if (PasswordValidator.isToday(startedAt)) {
                    holder.currentPaperDateLabel.text = startedAt.toString(timeFormatter)
                }
                else if (PasswordValidator.isYesterday(startedAt)) {
                    holder.currentPaperDateLabel.text = context.getString(R.string.yesterday)
                }
                else {
                    holder.currentPaperDateLabel.text = startedAt.toString(dateFormatter)
                }

                holder.currentPaperDateLabel.visibility = View.VISIBLE
            }
            else {
                holder.currentPaperLabel.text = ""
                holder.currentPaperDateLabel.visibility = View.GONE
            }
        }

        // profileIcon 1 to 3 picks avatar2 to avatar4; 0, negatives and any other value fall back
        // to avatar1.
        val avatarResourceID: Int = when (tempUser.userProfile.profileIcon) {
            1 -> R.drawable.avatar2
            2 -> R.drawable.avatar3
            3 -> R.drawable.avatar4
            else -> R.drawable.avatar1
        }
        holder.avatarImage.setImageResource(avatarResourceID)

        return view
    }

    /**
     * Fields are filled only on inflation; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    class ViewHolder {
        lateinit var avatarImage: ImageView
        lateinit var nameLabel: TextView
        lateinit var adminLabel: TextView
        lateinit var paperLayout: LinearLayout
        lateinit var currentPaperLabel: TextView
        lateinit var currentPaperDateLabel: TextView
    }
}
