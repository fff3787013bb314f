/*
 * Shows a full-screen popup where the user enters an email address to request a password reset.
 * The constructor inflates the layout, creates the loading dialog and then calls bindViews, which
 * calls applyFonts; applyFonts is where the submit button's click handler is attached. submit
 * checks the address with PasswordValidator.isValidEmail, shows the loading dialog and passes the
 * text to UserApi.companion.forgotPassword, whose callback calls handleResponse. handleResponse
 * first hides the loading dialog, then either confirms and closes the popup or shows an error
 * toast and leaves it open for another try.
 */
package com.elvenia.revise.dialog2

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.elvenia.revise.R
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.support.PasswordValidator
import com.elvenia.revise.dialog3.LoadingDialog

class ForgotPasswordDialog(context: Context) : Dialog(context, R.style.AppTheme)
{
    lateinit var lblHeader: TextView
    lateinit var btnBack: ImageView
    lateinit var forgotPw_txt: TextView
    lateinit var tf_email: EditText
    lateinit var btnSubmit: Button

    /**
     * Created once in init; submit shows it and handleResponse dismisses it, so each request must
     * reach handleResponse or the non-cancellable spinner stays up.
     */
    private lateinit var progressDialog: LoadingDialog

    init
    {
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.popup_forgot_password)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        window.setBackgroundDrawable(null)
        // Touches outside the popup are ignored, but the back key still closes it because the
        // dialog stays cancelable.
        setCanceledOnTouchOutside(false)
        setCancelable(true)
        window.setWindowAnimations(R.style.SlideStyle)

        progressDialog = LoadingDialog(context, context.resources.getString(R.string.msg_plswaitprocessing))

        bindViews()
    }

    private fun bindViews()
    {
        lblHeader = window.findViewById(R.id.lblHeader)
        btnBack = window.findViewById(R.id.btnBack)
        forgotPw_txt = window.findViewById(R.id.forgotPw_txt)
        tf_email = window.findViewById(R.id.tf_email)

        btnBack.setOnClickListener()
        {
            dismiss()
        }

        // btnSubmit must be assigned before applyFonts runs, because applyFonts reads it and an
        // unassigned lateinit field throws when it is accessed.
        btnSubmit = window.findViewById(R.id.btnSubmit)

        applyFonts()
    }

    private fun applyFonts()
    {
        val montserratBold = Typeface.createFromAsset(context.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = montserratBold
        btnSubmit.typeface = montserratBold

        // The submit click handler is set only here, so the button does nothing unless applyFonts
        // runs.
        btnSubmit.setOnClickListener()
        {
            submit()
        }

        val montserratRegular = Typeface.createFromAsset(context.assets, "Montserrat-Regular.otf")
        forgotPw_txt.typeface = montserratRegular
        tf_email.typeface = montserratRegular
    }

    fun clearEmail()
    {
        tf_email.setText("")
    }

    fun submit()
    {
        val enteredEmail = tf_email.text.toString()
        val isValid = PasswordValidator.isValidEmail(enteredEmail)

        if (isValid)
        {
            progressDialog.show()

            UserApi.companion.forgotPassword(context, tf_email.text.toString())
            { request -> handleResponse(request); null }
        }
        else
        {
            // Invalid input sends no request and never shows the loading dialog.
            Toast.makeText(context, context.resources.getString(R.string.error_invalidemail), Toast.LENGTH_SHORT).show()
        }
    }

    fun handleResponse(request: ApiRequest)
    {
        // The spinner is dismissed before the branch so that both outcomes clear it.
        progressDialog.dismiss()

        // Success is judged only by a non-null response, and the toast uses a fixed string rather
        // than the server's message.
        if (request.response != null)
        {
            request.response!!.responseMessage
            Toast.makeText(context, context.resources.getString(R.string.msg_forgetpwdsubmit), Toast.LENGTH_SHORT).show()
            dismiss()
        }
        else
        {
            // The popup stays open with the typed email unchanged, so the user can submit again.
            Toast.makeText(context, context.resources.getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
        }
    }
}
