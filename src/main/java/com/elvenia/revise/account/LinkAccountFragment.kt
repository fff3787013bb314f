/*
 * Invites a child account in one of two ways: with an email typed into the form, or with an invite
 * code read from a QR scan. Both ways end in ChildAccountApi.inviteChild, called with the member's
 * uid and access token. Before either request, childCount from the arguments is compared with the
 * active membership's licence count; at or over that count, a confirmation dialog warns first and
 * goes on only from its OK callback. Each reply hides the progress dialog. A 200 closes the
 * screen. An invalid or expired token refreshes the session and repeats the same invite. Any other
 * reply shows a toast.
 */
package com.elvenia.revise.account

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.api.ChildAccountApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.StringCallback
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.elvenia.revise.dialog3.ConfirmDialog
import com.elvenia.revise.dialog3.LoadingDialog

class LinkAccountFragment : BaseFragment() {
	/**
	 * Read once in onCreateView from "bundle_childcount", defaulting to 0, and only compared with
	 * the licence count before each invite.
	 */
	var childCount = 0
		private set
	private lateinit var progressDialog: LoadingDialog
	private lateinit var messageDialog: ConfirmDialog
	private lateinit var lblHeader: TextView
	private lateinit var btnEmail: TextView
	private lateinit var btnQR: TextView
	private lateinit var textEmail: EditText
	private lateinit var btnLink: ImageButton
	private lateinit var btnBack: ImageView

	/**
	 * Wires the back, QR and link buttons. Both invite buttons apply the same licence check before
	 * they act.
	 */
	fun bindViews(view: View) {
		btnBack = view.findViewById(R.id.btnBack)
		btnBack.setOnClickListener(BackClickListener)
		lblHeader = view.findViewById(R.id.lblHeader)
		textEmail = view.findViewById(R.id.textEmail)

		btnEmail = view.findViewById(R.id.btnEmail)
		btnQR = view.findViewById(R.id.btnQR)
		btnQR.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Check license limit of school account
				if (childCount >= MainActivity.member.userProfile.activeMembership!!.numberOfLicence) {
					// Reached when childCount equals or passes numberOfLicence, for example 3
					// children on 3 licences. The dialog's OK callback still starts the scan, so
					// the warning only adds a step before the invite.
					messageDialog.setMessages(
						getString(R.string.invitestudent_caps),
						getString(R.string.msg_addchild_limit_warn),
						object : DoneCallback {
							override fun onDone(): Void? {
								startQrScan()
								return null
							}
						},
						getString(R.string.ok),
						getString(R.string.cancel)
					)
					messageDialog.show()
				} else {
					// Under the limit, for example 2 children on 3 licences, the scan starts with
					// no dialog.
					startQrScan()
				}
			}
		})

		btnLink = view.findViewById(R.id.btnLink)
		btnLink.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Check license limit of school account
				if (childCount >= MainActivity.member.userProfile.activeMembership!!.numberOfLicence) {
					// The email is read from the field inside the OK callback, so any edit made
					// while the dialog is open is the one sent.
					messageDialog.setMessages(
						getString(R.string.invitestudent_caps),
						getString(R.string.msg_addchild_limit_warn),
						object : DoneCallback {
							override fun onDone(): Void? {
								submitEmail(textEmail.text.toString())
								return null
							}
						},
						getString(R.string.ok),
						getString(R.string.cancel)
					)
					messageDialog.show()
				} else {
					submitEmail(textEmail.text.toString())
				}
			}
		})
	}

	/* Apply font-face to views */
	fun applyTypefaces() {
		// Each call loads both typefaces from assets again; views must already be bound.
		var font: Typeface? = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
		lblHeader.typeface = font
		btnEmail.typeface = font

		font = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
		textEmail.typeface = font
		btnQR.typeface = font
	}

	/*
	 * Start scan QR
	 */
	fun startQrScan() {
		// Check if we have camera permissions
		if (ContextCompat.checkSelfPermission(context as Context, Manifest.permission.CAMERA)
			!= PackageManager.PERMISSION_GRANTED
		) {
			// Request permissions
			(activity as MainActivity).requestPermissions(arrayOf(Manifest.permission.CAMERA), object :
				DoneCallback {
				// The scan is started from the callback the activity invokes after the permission
				// request, not right after the request is made.
				override fun onDone(): Void? {
					MainActivity.startScan(object : StringCallback {
						override fun onString(value: String): Void? {
							handleScannedCode(value)
							return null
						}
					})
					return null
				}
			})
		} else {
			// With the permission already granted, the scan starts at once and its result goes to
			// handleScannedCode.
			MainActivity.startScan(object : StringCallback {
				override fun onString(value: String): Void? {
					handleScannedCode(value)
					return null
				}
			})
		}
	}

	/*
	 * Handles submit using email
	 */
	fun submitEmail(email: String) {
		// An address that fails the email check only shows a toast, and no request or progress
		// dialog follows. A retry after a session refresh comes back here, so the address is
		// checked again.
		if (!PasswordValidator.isValidEmail(email)) Toast.makeText(
			context!!,
			getString(R.string.error_invalidemail),
			Toast.LENGTH_SHORT
		).show() else {
			// Show progress
			progressDialog!!.show()

			// Invite child
			ChildAccountApi.INSTANCE.inviteChild(context!!, MainActivity.member.uid, MainActivity.member.accessToken,
				"email", email,
				object : DataCallback {
					override fun onData(request: ApiRequest): Void? {
						// The email is passed along so that a token refresh can resend the same
						// address.
						handleEmailResponse(request, email)
						return null
					}
				})
		}
	}

	/**
	 * Accepts only a code that starts with the fixed prefix; the rest of the code is sent as the
	 * invite code. A code shorter than the prefix makes substring throw, and the catch shows the
	 * same invalid-code toast as a wrong prefix.
	 */
	fun handleScannedCode(code: String) {
		try {
			// Get invite code
			val prefix = code.substring(0, "![GGREVISE]!:".length)
			if (prefix != "![GGREVISE]!:") {
				Toast.makeText(
					context,
					getString(R.string.msg_invalidqrcode),
					Toast.LENGTH_SHORT
				).show()
				return
			}
			// The prefix is removed with replace, which drops every occurrence of it from the
			// code, not only the leading one.
			val inviteCode = code.replace("![GGREVISE]!:", "")

			// Send request
			progressDialog!!.show()
			ChildAccountApi.INSTANCE.inviteChild(context!!, MainActivity.member.uid, MainActivity.member.accessToken,
				"inviteCode", inviteCode,
				object : DataCallback {
					override fun onData(request: ApiRequest): Void? {
						// The whole scanned code, prefix included, is kept for the retry, because
						// handleScannedCode parses it again.
						handleInviteResponse(request, code)
						return null
					}
				})
		} catch (e: Exception) {
			// Invalid QR code
			e.printStackTrace()
			Toast.makeText(
				context,
				getString(R.string.msg_invalidqrcode),
				Toast.LENGTH_SHORT
			).show()
		}
	}

	/**
	 * A null response means no reply was read and shows the unexpected-error toast. Otherwise the
	 * reply's error code picks between a session refresh with a retry, the family-full toast and
	 * the generic toast.
	 */
	private fun handleInviteResponse(request: ApiRequest, code: String) {
		// Hide progress
		progressDialog!!.dismiss()
		if (request.response != null) {
			// Check result
			if (request.response!!.responseCode == 200) {
				Toast.makeText(context, getString(R.string.msg_invitesent), Toast.LENGTH_SHORT)
					.show()
				// Success closes this screen through the shared activity's back press.
				BaseFragment.companion.activity?.onBackPressed()
			} else {
				// A non-200 reply with no "error" object, as from a failing server, reads as an
				// empty error and so ends in the unexpected-error toast.
				val errorObject =
					ErrorResponse.Companion.errorOf(request.response!!.jsonResult)
				val error =
					ErrorResponse.Companion.parse(errorObject)

				// Check for expired login
				if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
					// After the session is refreshed, the same scanned code is handled again,
					// which sends a new request with the new token.
					BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
						override fun onDone(): Void? {
							handleScannedCode(code)
							return null
						}
					})
				} else if (error.errorCode == "family-account-full") {
					Toast.makeText(
						context,
						getString(R.string.error_familygroupfull),
						Toast.LENGTH_SHORT
					)
						.show()
				} else {
					Toast.makeText(
						context,
						getString(R.string.error_unexpected),
						Toast.LENGTH_SHORT
					)
						.show()
				}
			}
		} else {
			// No response object at all, as opposed to a non-200 reply.
			Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT)
				.show()
		}
	}

	/*
	* Response when sending invite to child
	*/
	private fun handleEmailResponse(request: ApiRequest, email: String) {
		// Hide progress
		progressDialog!!.dismiss()
		// Same flow as handleInviteResponse, but with more error codes mapped to messages, and the
		// retry resends the email.
		if (request.response != null) {
			// Check result
			if (request.response!!.responseCode == 200) {
				Toast.makeText(context, getString(R.string.msg_invitesent), Toast.LENGTH_SHORT)
					.show()
				BaseFragment.companion.activity?.onBackPressed()
			} else {
				val errorObject =
					ErrorResponse.Companion.errorOf(request.response!!.jsonResult)
				val error =
					ErrorResponse.Companion.parse(errorObject)

				// Check for expired login
				if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
					// The retry goes back through submitEmail, so the address is validated again
					// and a new progress dialog is shown.
					BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
						override fun onDone(): Void? {
							submitEmail(email)
							return null
						}
					})
				} else {
					// Maps an error code to a message: "email-not-found" or "uid-invalid" give the
					// invalid-email text, a full family group and a payment-method mismatch have
					// their own texts, and any other code gives the generic error.
					val generalError: Int
					if (error.errorCode == "email-not-found" || error.errorCode == "uid-invalid")
						generalError = R.string.error_invalidemail else if (
						error.errorCode == "family-account-full") generalError =
						R.string.error_familygroupfull else if (error.errorCode == "subscription/payment-method-mismatched"
					)
					// Payment method does not match
						generalError = R.string.error_paymentmismatch else  // Default error
						generalError = R.string.error_unexpected

					// Show message
					Toast.makeText(context, getString(generalError), Toast.LENGTH_SHORT).show()
				}
			}
		} else {
			Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT)
				.show()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Views are bound before the dialogs are created; that order holds because the listeners
		// read the dialogs only when clicked.
		val view = inflater.inflate(R.layout.fragment_linkaccount, container, false)

		// Create shared prefs
		context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

		// Get bundle parameter
		childCount = arguments!!.getInt("bundle_childcount", 0)

		// Bind views
		bindViews(view)

		// Create progress dialog
		progressDialog = LoadingDialog(context!!, getString(R.string.msg_plswait))
		// Shared by both invite buttons; setMessages replaces its text and callback before each
		// show.
		messageDialog = ConfirmDialog(context!!)

		// Apply typefaces
		applyTypefaces()
		return view
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	/**
	 * Goes back through MainActivity.instance rather than this fragment's own activity.
	 */
	private object BackClickListener : View.OnClickListener {
		override fun onClick(v: View) {
			MainActivity.instance!!.onBackPressed()
		}
	}
}
