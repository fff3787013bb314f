/*
 * Shows a single-button notice using the confirmation popup's layout, with that layout's No button
 * hidden. setMessages fills the texts and stores an optional DoneCallback. The overridden dismiss
 * runs that callback before closing, so it fires however the popup is closed.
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

class MessageDialog(context: Context) : Dialog(context) {

    private lateinit var subMsgView: TextView
    private lateinit var mainMsgView: TextView
    private lateinit var okButton: TextView
    /**
     * When this is null, dismissing runs nothing extra.
     */
    private var action: DoneCallback? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_confirmdialog)

        window!!.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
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

        okButton = findViewById(R.id.btn_ok)
        // The single OK button uses the bold face, not the semi-bold face the confirmation popup
        // uses.
        okButton.setTypeface(boldFont)
        val noButton = findViewById<TextView>(R.id.btn_no)
        noButton.visibility = View.GONE

        bindButtons()
    }


    fun setMessages(mainMsg: String?, subMsg: String, action: DoneCallback?) {
        // A null main message leaves the view showing no text.
        mainMsgView.text = mainMsg

        if (subMsg.length > 0) {
            subMsgView.visibility = View.VISIBLE
            subMsgView.text = subMsg
        } else {
            subMsgView.visibility = View.GONE
        }
        this.action = action
    }

    /**
     * The callback runs on every dismissal: the OK button, and also cancelling by the back key or
     * an outside touch, since Android's Dialog.cancel ends in dismiss.
     */
    override fun dismiss() {
        if (action != null) {
            action!!.onDone()
        }
        // The callback has already run by the time the window is removed.
        super.dismiss()
    }


    fun bindButtons() {
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
