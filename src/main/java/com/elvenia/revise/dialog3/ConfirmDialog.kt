/*
 * Shows a full-screen confirmation popup with a bold main message, an optional sub message and two
 * buttons. Construction loads the layout, fonts and click listeners. The caller then calls
 * setMessages to fill the texts and supply the DoneCallback before showing it. Tapping OK closes
 * the popup and then runs that callback; tapping No, the back key or a touch outside only closes
 * it.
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

class ConfirmDialog(context: Context) : Dialog(context) {

    private lateinit var subMsgView: TextView
    private lateinit var mainMsgView: TextView
    private lateinit var okButton: TextView
    private lateinit var noButton: TextView
    /**
     * This must be set, through setMessages or directly, before OK is tapped, because reading an
     * unset lateinit property throws.
     */
    lateinit var action: DoneCallback

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_confirmdialog)

        // The window fills the screen, so the translucent black background set below covers
        // everything behind the popup.
        window!!.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // If the color lookup throws, the error is printed and the window keeps its default
        // background.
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

        var semiBold = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
        okButton = findViewById(R.id.btn_ok)
        okButton.setTypeface(semiBold)
        noButton = findViewById(R.id.btn_no)
        noButton.setTypeface(semiBold)

        bindButtons()
    }

    fun setMessages(mainMsg: String, subMsg: String, action: DoneCallback, yesText: String?, noText: String?) {
        mainMsgView.text = mainMsg

        // An empty sub message hides its view with GONE, so the view takes no space in the layout.
        if (subMsg.length > 0) {
            subMsgView.visibility = View.VISIBLE
            subMsgView.text = subMsg
        } else {
            subMsgView.visibility = View.GONE
        }
        this.action = action

        // A null label falls back to the ok string, and a null noText falls back to the no string.
        if (yesText != null) {
            okButton.text = yesText
        } else {
            okButton.text = context.getString(R.string.ok)
        }
        if (noText != null) {
            noButton.text = noText
        } else {
            noButton.text = context.getString(R.string.no)
        }

    }


    fun bindButtons() {
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The popup closes first, and then the callback runs.
                dismiss()
                action.onDone()
            }
        })
        noButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
