/*
 * Shows a full-screen rating prompt with three choices: rate, remind later and no. Construction
 * loads the rating layout, fonts and listeners. setActions must then supply one DoneCallback per
 * button before any button is tapped, because the three fields are lateinit and reading an unset
 * one throws. Each button closes the popup and then runs its own callback, while the back key or
 * an outside touch closes it without running any of them.
 */
package com.elvenia.revise.dialog3

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.callback.DoneCallback

class RatingDialog(context: Context) : Dialog(context) {

    private lateinit var subMsgView: TextView
    private lateinit var mainMsgView: TextView
    private lateinit var rateButton: TextView
    private lateinit var laterButton: TextView
    private lateinit var noButton: TextView

    lateinit var rateAction : DoneCallback
    lateinit var remindAction : DoneCallback
    lateinit var noAction : DoneCallback

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_ratingdialog)

        // The full-screen window lets the translucent background dim everything behind the prompt.
        window!!.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // A failed color lookup is printed, and the window keeps its default background.
        try {
            window!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.translucentblack)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var normalFont = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")
        subMsgView = findViewById<TextView>(R.id.popup_msg2)
        subMsgView.setTypeface(normalFont)

        var boldFont = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
        mainMsgView = findViewById<TextView>(R.id.popup_msg)
        mainMsgView.setTypeface(boldFont)

        // All three buttons share one semi-bold face.
        var semiBold = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
        rateButton = findViewById(R.id.btnRate)
        rateButton.setTypeface(semiBold)
        laterButton = findViewById(R.id.btnLater)
        laterButton.setTypeface(semiBold)
        noButton = findViewById(R.id.btnNo)
        noButton.setTypeface(semiBold)

        bindButtons()
    }


    fun setActions(rateAction: DoneCallback, remindAction: DoneCallback, noAction: DoneCallback) {

        this.rateAction = rateAction
        this.remindAction = remindAction
        this.noAction = noAction

    }


    fun bindButtons() {
        // In all three listeners dismissal comes before the callback, so a callback that opens
        // another screen or dialog does so while this one is already closing.
        rateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                rateAction.onDone()
            }
        })
        laterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                remindAction.onDone()
            }
        })
        noButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                noAction.onDone()
            }
        })
    }
}
