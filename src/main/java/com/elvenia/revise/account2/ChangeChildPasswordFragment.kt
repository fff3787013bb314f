/*
 * Lets a signed-in member set a new password for a child account whose session arrives in the
 * fragment arguments. onCreateView reads the child from the arguments and the member from
 * MainActivity, creates the loading dialog, and then binds the views. The child must be set before
 * bindViews runs, because the header message inserts the child's name. Tapping Confirm runs
 * submitNewPassword, which checks the input locally, shows the progress dialog and calls
 * ChildAccountApi. The callback hands the reply to handleChangePasswordResponse, which dismisses
 * the dialog and then navigates back, refreshes the session and retries, or shows an error toast.
 */
package com.elvenia.revise.account2

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.api.ChildAccountApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.elvenia.revise.dialog3.ConfirmDialog
import com.elvenia.revise.dialog3.LoadingDialog

class ChangeChildPasswordFragment : BaseFragment() {
    private lateinit var member: AuthSession
    /**
     * The uid of this session is the account whose password the request changes, and its profile
     * name fills the header message.
     */
    private lateinit var child: AuthSession
    private lateinit var btnBack: ImageView
    private lateinit var lblHeader: TextView
    private lateinit var lblChangePwdMessage: TextView
    private lateinit var lblNewPwd: TextView
    private lateinit var lblPasswordInfo: TextView
    private lateinit var textNewPwd: EditText
    private lateinit var btnNewPwdCheck: ImageView
    private lateinit var lblConfirmPwd: TextView
    private lateinit var textConfirmPwd: EditText
    private lateinit var btnConfirmPwdCheck: ImageView
    private lateinit var btnConfirm: Button

    /**
     * Created in onCreateView before any view can start a submit, so submitNewPassword and
     * handleChangePasswordResponse can use it without a check.
     */
    private lateinit var customProgressDialog: LoadingDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.fragment_changechildpassword, container, false)

        try {
            // A missing arguments bundle, a missing key or a value that is not an AuthSession throws
            // here, and the catch below handles every such case by navigating back, with the
            // layout left unbound.
            child = arguments!!.getSerializable("bundle_childmember") as AuthSession
            if (child == null) {
                BaseFragment.companion.activity!!.onBackPressed()
            }
        } catch (ex: Exception) {
            BaseFragment.companion.activity!!.onBackPressed()
            return layout
        }
        // Its uid and accessToken authorise each update request sent from submitNewPassword.
        member = MainActivity.member

        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        customProgressDialog = LoadingDialog(context!!, getString(R.string.msg_plswaitprocessing))
        ConfirmDialog(context!!)

        bindViews(layout)
        applyFonts()
        return layout
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Loads three weights of one font from assets, bold for the header and button, semibold for
     * the field labels and regular for the message, inputs and hint. It reads views assigned in
     * bindViews, so it must run after them.
     */
    fun applyFonts() {
        var font = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = font
        btnConfirm.typeface = font

        font = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        lblNewPwd.typeface = font
        lblConfirmPwd.typeface = font

        font = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        lblChangePwdMessage.typeface = font
        textNewPwd.typeface = font
        textConfirmPwd.typeface = font
        lblPasswordInfo.typeface = font
    }

    fun bindViews(layout: View) {
        btnBack = layout.findViewById(R.id.btnBack)
        btnBack.setOnClickListener(BackClickListener)

        lblHeader = layout.findViewById(R.id.lblHeader)
        lblChangePwdMessage = layout.findViewById(R.id.lblChangePwdMessage)
        // Every occurrence of the placeholder is replaced with the child's name, so the message
        // length, and with it the styled range below, depends on that name.
        val msg = getString(R.string.msg_changepasswordchild).replace("_#CHILD#_", child.userProfile.name, false)
        val spannable = SpannableString(msg)
        val bold = StyleSpan(Typeface.BOLD)
        // Styles the text from offset 60 up to, but excluding, the last character
        val childStart = 60
        val childEnd = spannable.length - 1
        val blueColor = ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.lightblue))
        spannable.setSpan(bold, childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(blueColor, childStart, childEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        lblChangePwdMessage.text = spannable

        lblNewPwd = layout.findViewById(R.id.lblNewPwd)
        lblPasswordInfo = layout.findViewById(R.id.lblPasswordInfo)
        textNewPwd = layout.findViewById(R.id.textNewPwd)
        btnNewPwdCheck = layout.findViewById(R.id.btnNewPwdcheck)
        btnNewPwdCheck.setOnClickListener {
            toggleNewPasswordVisibility()
        }

        lblConfirmPwd = layout.findViewById(R.id.lblConfirmPwd)
        textConfirmPwd = layout.findViewById(R.id.textConfirmPwd)
        btnConfirmPwdCheck = layout.findViewById(R.id.btnConfirmPwdCheck)
        btnConfirmPwdCheck.setOnClickListener {
            toggleConfirmPasswordVisibility()
        }
        btnConfirm= layout.findViewById(R.id.btnConfirm)
        btnConfirm.setOnClickListener {
            submitNewPassword()
        }

        applyFonts()
    }

    /**
     * Toggles masking, comparing against the shared PasswordTransformationMethod instance. If the
     * field does not hold that instance, it is set and the text is masked; if it does, it is
     * cleared and the text shows plainly.
     */
    private fun toggleNewPasswordVisibility() {
        if (textNewPwd.transformationMethod != PasswordTransformationMethod.getInstance()) {
            textNewPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            textNewPwd.transformationMethod = null
        }
    }

    private fun toggleConfirmPasswordVisibility() {
        if (textConfirmPwd.transformationMethod != PasswordTransformationMethod.getInstance()) {
            textConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            textConfirmPwd.transformationMethod = null
        }
    }

    /**
     * Reads both fields on every call, including the retry after a session refresh, so the request
     * always carries the text currently shown.
     */
    fun submitNewPassword() {
        var errId = 0

        val newPwd = textNewPwd.text.toString()
        val confirmPwd = textConfirmPwd.text.toString()

        // Only the first failing check in the chain sets the message. For example, "abc" and "abd"
        // report a mismatch rather than a short password, while a matching "abcde" fails the
        // length check because 5 is below 6.
        if (newPwd.isEmpty())
            errId = R.string.msg_requiredfields
        else if (confirmPwd.isEmpty())
            errId = R.string.msg_requiredfields
        else if (newPwd != confirmPwd)
            errId = R.string.error_passwordmismatch
        else if (newPwd.length < 6 || !PasswordValidator.isValidPassword(newPwd))
            errId = R.string.error_passwordwrongchars

        if (errId != 0) {
            Toast.makeText(context, getString(errId), Toast.LENGTH_LONG).show()
            return
        }

        // The dialog stays up until handleChangePasswordResponse dismisses it at its start,
        // whatever the outcome.
        customProgressDialog.show()
        ChildAccountApi.INSTANCE.updateChildPassword(context!!, member.uid, member.accessToken, child.uid, newPwd, object: DataCallback {
            override fun onData(request: ApiRequest): Void? {
                handleChangePasswordResponse(request)
                return null
            }
        })
    }

    /**
     * Starts from the unexpected-error message and narrows it only for a known error code. A null
     * response or an unrecognised code both end in that generic toast.
     */
    fun handleChangePasswordResponse(request: ApiRequest) {
        customProgressDialog.dismiss()
        val response = request.response
        var errId = R.string.error_unexpected

        if (response != null) {
            // Only status 200 counts as success, and that path returns before the final toast.
            if (response.responseCode == 200) {
                Toast.makeText(context, getString(R.string.msg_passwordchanged), Toast.LENGTH_SHORT).show()
                BaseFragment.companion.activity!!.onBackPressed()
                return
            } else {
                // A non-200 reply with no "error" object, as from a failing server, reads as an
                // empty error and so ends in the unexpected-error toast.
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(response.jsonResult))
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    // After the refresh finishes, submitNewPassword runs the whole flow again,
                    // validation and progress dialog included. The early return below keeps an
                    // error toast from showing while the refresh is running.
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            submitNewPassword()
                            return null
                        }
                    })
                    return
                }
                // Both codes map to the same invalid-password message, and any other code keeps
                // the unexpected-error text.
                if (error.errorCode == "email-or-password-invalid" || error.errorCode == "password-invalid") {
                    errId = R.string.error_passwordinvalid
                }
            }
        }
        Toast.makeText(context, getString(errId), Toast.LENGTH_SHORT).show()
    }

    /**
     * A single stateless object shared by every instance of this fragment. It navigates back
     * through MainActivity.instance rather than BaseFragment's activity.
     */
    private object BackClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            MainActivity.instance!!.onBackPressed()
        }
    }
}
