/*
 * Shows a full-screen progress popup with a message that neither the back key nor outside touches
 * can close, so the code that shows it must also dismiss it. The constructor builds the view,
 * tints the spinner, applies the font and displays the given message; updateMessage changes the
 * text later.
 */
package com.elvenia.revise.dialog3

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elvenia.revise.R

class LoadingDialog
(
        context: Context,
        message: String
) : Dialog(context)
{
    // Mirrors the text in messageView; updateMessage keeps both in step, while assigning this
    // property directly changes only the stored string.
    var message: String = ""
    // Not lateinit, so it must be assigned before init finishes.
    private var messageView: TextView

    init
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.popup_progress)
        setCanceledOnTouchOutside(false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        try
        {
            window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.translucent)))
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        setCancelable(false)

        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // Tints the indeterminate spinner drawable with colorPrimary using MULTIPLY.
        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY)

        val regularFont = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")

        messageView = findViewById(R.id.dialog_msg)
        messageView.typeface = regularFont
        this.message = message
        messageView.text = message
    }

    fun updateMessage(text: String)
    {
        this.message = text
        messageView.text = text
    }
}
