/*
 * Adapts a list of image answer choices to grid or list rows, each row showing the answer's text
 * and the image loaded from its URL. The user's picks and the correct answers are held in separate
 * lists, and a choice belongs to either list only when its `url` matches. `reviewMode` is fixed at
 * construction. It selects both the row layout and how rows are marked: outside review only the
 * user's picks are highlighted, while in review each row is colored as correct, wrong or neither.
 * When a zoom listener is given, tapping a row's zoom frame sends that row's layout, its current
 * bitmap and its position to the listener.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elvenia.revise.R
import com.elvenia.revise.callback.ImageBindCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.Answer
import com.elvenia.revise.support.PasswordValidator

class ImageAnswerAdapter : BaseAdapter {
    /**
     * Filled once in the constructor by copying the elements of the given list, so later changes
     * to the caller's list do not reach this adapter.
     */
    val userAnswers: ArrayList<Answer> = ArrayList()
    val correctAnswers: ArrayList<Answer> = ArrayList()
    /**
     * Unlike the two lists above, this is the caller's list itself, read by position in every
     * adapter method.
     */
    val answers: ArrayList<Answer>
    var context: Context

    /**
     * Also decides which layout a new row inflates; a recycled row keeps the layout it was made
     * with.
     */
    private var reviewMode: Boolean = false

    var imageListener: ImageBindCallback? = null

    /**
     * Scans the whole list and compares `url` with `==`, so two different answers sharing a URL
     * both count as picked; an empty list gives false.
     */
    fun isUserAnswer(answer: Answer): Boolean {
        var bRet = false
        val count = userAnswers.size
        for (i in 0..count - 1) {
            if (answer.url == userAnswers.get(i).url)
                bRet = true
        }
        return bRet
    }

    /**
     * Same URL scan as `isUserAnswer`, against the correct answers.
     */
    fun isCorrectAnswer(answer: Answer): Boolean {
        var bRet = false
        val count = correctAnswers.size
        for (i in 0..count - 1) {
            if (answer.url == correctAnswers.get(i).url)
                bRet = true
        }
        return bRet
    }

    /**
     * A null `userAnswers` or `correctAnswers` leaves that list empty, so no row is marked as
     * picked or correct.
     */
    constructor(context: Context, screenWidth: Int, arrayList: ArrayList<Answer>, userAnswers: ArrayList<Answer>? = null, correctAnswers: ArrayList<Answer>? = null, reviewMode: Boolean = false, listener: ImageBindCallback? = null, ictlistener: IndexCallback? = null) {
        this.context = context

        this.answers = arrayList
        if (userAnswers != null)
            this.userAnswers.addAll(userAnswers)
        if (correctAnswers != null)
            this.correctAnswers.addAll(correctAnswers)
        this.reviewMode = reviewMode
        this.imageListener = listener

    }

    override fun getCount(): Int {
        return answers.size
    }

    override fun getItem(pos: Int): Any {
        return answers[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View? {
        val holder: ViewHolder
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var itemView: View?
        if (v == null) {
            itemView = if (reviewMode)
                li.inflate(R.layout.listitem_image_reviewanswer, parent, false)
            else
                li.inflate(R.layout.listitem_image_answer, parent, false)

            holder = ViewHolder()
            holder.answerLayout = itemView!!.findViewById<LinearLayout>(R.id.layoutAnswer)
            holder.answerImageLayout = itemView.findViewById<RelativeLayout>(R.id.layoutAnswerImage)
            holder.answerText = itemView.findViewById<TextView>(R.id.lblAnswer)
            holder.answerImage = itemView.findViewById<ImageView>(R.id.imageAnswer)
            holder.zoomFrame = itemView.findViewById<FrameLayout>(R.id.frameZoom)

            val font2 = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
            holder.answerText!!.typeface = font2

            itemView.tag = holder
        } else {
            // A recycled view must have been made by this adapter, since its tag is cast to
            // `ViewHolder`.
            itemView = v!!
            holder = itemView.tag as ViewHolder
        }

        val aImage = holder.answerImage!!
        val aLayout = holder.answerLayout!!

        // The zoom click is wired only if a listener was given at construction.
        if (imageListener != null) {
            // Set again on every bind so the handler holds this row's position and views rather
            // than a recycled row's old ones. The bitmap is taken from the `ImageView` at tap
            // time, and no call is made when it comes back null.
            holder.zoomFrame!!.setOnClickListener { v ->
                val bmp = PasswordValidator.getBitmapFromImageView(aImage)
                if (bmp != null && imageListener != null)
                    imageListener?.onZoom(aLayout, bmp, position)
            }
        }

        // Shows `loading_image` if the URL fails to load; Glide chooses the disk caching itself.
        val option = RequestOptions().error(R.drawable.loading_image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        var str = answers[position].content

        // Review mode marks the user's choice and the correct answer
        if (reviewMode) {
            // Picked and correct shows green with the "your answer" note; picked but wrong shows
            // red. Not picked but correct shows green with the "correct answer" note; neither
            // shows the disabled panel in black text.
            if (isUserAnswer(answers.get(position))) {
                holder.answerImageLayout!!.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                str += "\n(" + context.getString(R.string.txt_your_answer) + ")"
                holder.answerText!!.setTextColor(ContextCompat.getColor(context, R.color.white))
                if (!isCorrectAnswer(answers.get(position)))
                    holder.answerLayout!!.setBackgroundResource(R.drawable.panel_red_corner)
                else
                    holder.answerLayout!!.setBackgroundResource(R.drawable.panel_lightgreen_corner)
            } else {
                holder.answerImageLayout!!.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                if (!isCorrectAnswer(answers.get(position))) {
                    holder.answerText!!.setTextColor(ContextCompat.getColor(context, R.color.black))
                    // Gives unmarked rows a second line too, like the rows that carry a note.
                    str += "\n "
                    holder.answerLayout!!.setBackgroundResource(R.drawable.panel_corner_disabled)
                } else {
                    holder.answerText!!.setTextColor(ContextCompat.getColor(context, R.color.white))
                    str += "\n(" + context.getString(R.string.txt_correct_answer) + ")"
                    holder.answerLayout!!.setBackgroundResource(R.drawable.panel_lightgreen_corner)
                }
            }
        } else {
            // Outside review only the user's current pick gets the blue panel; every other row is
            // set back to light gray, which clears the highlight from recycled rows.
            if (isUserAnswer(answers.get(position)))
                holder.answerImageLayout!!.setBackgroundResource(R.drawable.panel_blue_corner)
            else
                holder.answerImageLayout!!.setBackgroundResource(R.color.lightestgray)
        }

        holder.answerText!!.text = str

        // `ImageLoadListener` returns false from both callbacks, so Glide still puts the loaded
        // image, or the error drawable, into the view itself.
        Glide.with(context).load(answers[position].url).listener(ImageLoadListener()).apply(option).into(holder.answerImage!!)

        return itemView
    }

    class ViewHolder {
        var answerLayout: LinearLayout? = null
        var answerImageLayout: RelativeLayout? = null
        var answerText: TextView? = null
        var answerImage: ImageView? = null
        var zoomFrame: FrameLayout? = null
    }

    /**
     * Receives Glide's load results without acting on them.
     */
    internal class ImageLoadListener : RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            return false
        }

    }
}
