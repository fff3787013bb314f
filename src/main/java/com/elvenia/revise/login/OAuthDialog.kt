/*
 * A full-screen dialog that runs an OAuth login in a WebView against the server chosen by
 * AppConfig and hands the resulting session to a callback. The constructor seeds the session from
 * the given uid and token, adds them to the start URL, shows a loading dialog and sets up the
 * views. The WebView client and the first page load are set up only when show() runs. Page
 * navigations go through handleRedirect, which records tokens and closes the dialog on a success
 * redirect and otherwise loads the URL itself. dismiss() then reports to the callback or to the
 * dismiss listener, depending on the succeeded flag.
 */
package com.elvenia.revise.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvenia.revise.R;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.ItemCallback;
import com.elvenia.revise.model.AuthSession;
import com.elvenia.revise.model.ProfileInfo;
import com.elvenia.revise.support.AppConfig;
import com.elvenia.revise.dialog3.LoadingDialog;

import java.util.HashMap;

class OAuthDialog @JvmOverloads constructor(
    context: Context,
    callback: ItemCallback? = null,
    dismissListener: DoneCallback? = null,
    uid: String = "",
    accessToken: String = ""
): Dialog(context, R.style.AppTheme) {
    private val callback = callback
    /**
     * Production URL unless AppConfig reports a develop build; handleRedirect also uses it as the
     * prefix that marks redirects worth parsing.
     */
    val baseUrl = context.getString(if (!AppConfig.accessor.isDevelopBuild) R.string.prod_url else R.string.uat_url)
    private val dismissListener = dismissListener

    private var oauthUrl = baseUrl + "/api/oauth/facebook"
    lateinit var backButton: ImageView
    lateinit var webView: WebView

    var succeeded = false
    /**
     * Starts with the constructor's uid and token, an empty refresh token and a new ProfileInfo; a
     * success redirect overwrites the first three.
     */
    var session: AuthSession
        private set

    /**
     * Set and shown during init, then closed by the first onPageFinished.
     */
    var loadingDialog: LoadingDialog? = null
        private set


    init {
        val profile = ProfileInfo()
        session = AuthSession(uid, accessToken, "", profile)

        val uidExists = uid.isNotEmpty()
        if (uidExists) {
            // Only added when uid is non-empty, so a token given without a uid is dropped; uid
            // "42" and token "t" give "<baseUrl>/api/oauth/facebook?user=42&access_token=t".
            oauthUrl = oauthUrl.plus("?user=${uid}&access_token=$accessToken")
        }

        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.webview)

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window?.setBackgroundDrawableResource(R.color.translucentblack)
        // Touches outside do not close the dialog but Back does, and both paths end in dismiss(),
        // which reports the result.
        setCanceledOnTouchOutside(false)
        setCancelable(true)
        window?.setWindowAnimations(R.style.SlideStyle)

        val msg = context.getString(R.string.msg_plswait)
        loadingDialog = LoadingDialog(context, msg)
        loadingDialog?.show()

        setupViews()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupViews() {
        // The views only exist after setContentView, so setupViews has to run after it in init.
        backButton = window!!.findViewById(R.id.btnBack)
        backButton.setOnClickListener {
            dismiss()
        }

        webView = window!!.findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http resources; the
            // setting exists only from API 21.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webView?.clearHistory()
        webView?.clearFormData()
    }

    private fun setupWebViewClient() {

        // This is installed from show() rather than init, so no page loads until the dialog is on
        // screen.
        webView.webViewClient = object : WebViewClient() {

            // Used on API 24 and later; the String overload below serves older versions. Both
            // return true, so the WebView never navigates on its own, and handleRedirect must load
            // every URL it does not consume.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request!!.url.toString()
                handleRedirect(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                handleRedirect(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A later page finishing finds the dialog already hidden and skips the dismiss.
                if (loadingDialog!!.isShowing) {
                    loadingDialog?.dismiss()
                }
            }

            // Handles "<baseUrl>/.../oauth/<result>?key=value&..." redirects; every other URL is simply loaded.
            // The '/' after baseUrl ends its host and port, so a host that merely begins with them is not taken.
            private fun handleRedirect(url: String?) {
                url?.let {
                    if (it.startsWith("$baseUrl/")) {
                        // With baseUrl "B", the URL "B/api/oauth/success?uid=7&access_token=a"
                        // gives parts ["api", "oauth", "success?uid=7&access_token=a"], type
                        // "success", and the map {uid=7, access_token=a}.
                        val redirect = it.replace("$baseUrl/", "")
                        val parts = redirect.split("/")
                        try {
                            // A path with one segment makes the index -1, and a last segment
                            // without '?' has no paramsStrings[1]; both throw into the catch
                            // below, which just loads the URL.
                            if (parts[parts.size - 2] == "oauth") {
                                val paramsStrings = parts[parts.size - 1].split("?")
                                val type = paramsStrings[0]
                                val params = paramsStrings[1].split("&")
                                val paramsMap = HashMap<String, String>()
                                for (i in params.indices) {
                                    val nameValue = params[i].split("=")
                                    // The value is the pair minus "name=", so "a=b=c" maps a to
                                    // "b=c", while a pair with no '=', such as "x", maps x to "x".
                                    paramsMap[nameValue[0]] = params[i].replace("${nameValue[0]}=", "")
                                }
                                when (type) {
                                    "success" -> {
                                        succeeded = true
                                        // A missing key yields the text "null", because toString()
                                        // on a null Kotlin value returns that string.
                                        session.uid = paramsMap["uid"].toString()
                                        session.accessToken = paramsMap["access_token"].toString()
                                        // Drops any "#_=_" text after the token, so "r#_=_" is
                                        // stored as "r".
                                        session.refreshToken = paramsMap["refresh_token"].toString().replace("#_=_","")
                                        // succeeded is already true here, so dismiss() passes the
                                        // session to the callback.
                                        dismiss()
                                    }
                                    "failure" -> {
                                        if (paramsMap.containsKey("error")) {
                                            Toast.makeText(context, paramsMap["error"], Toast.LENGTH_LONG).show()
                                        }
                                        // The error is shown as a toast, and the failure page is
                                        // still loaded so the user stays in the flow.
                                        webView.loadUrl(it)
                                    }
                                    else -> webView.loadUrl(it)
                                }
                            } else {
                                webView?.loadUrl(it)
                            }
                        } catch (e: Exception) {
                            webView.loadUrl(it)
                        }
                    }
                    else {
                        webView.loadUrl(it)
                    }
                }
            }
        }

        webView?.loadUrl(oauthUrl)
    }

    override fun show() {
        // The window is shown before the client is attached and the first URL is loaded.
        super.show()
        setupWebViewClient()
    }

    override fun dismiss() {
        // Each dismiss calls only one listener, either of which may be null, and it does so before
        // the window closes.
        if (succeeded) {
            callback?.onItem(session)
        }
        else {
            dismissListener?.onDone()
        }
        super.dismiss()
    }
}
