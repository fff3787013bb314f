package com.elvenia.revise.activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elvenia.revise.R
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.CurrentPaper
import com.elvenia.revise.model.ProfileInfo
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.jsoup.Jsoup

import java.io.IOException
import java.util.ArrayList
import java.util.StringTokenizer

class Splash : AppCompatActivity() {

    enum class ErrorType {
        connectionError,
        serverError,
        updateRequired,
        tokenError
    }

    private lateinit var member: AuthSession
    private var paper: CurrentPaper? = null
    private var loggedIn = false
    private var appVersion = ""
    private var storeDate: String = AppConfig.accessor.buildDate
    private var initialized = false
    private val dateFormat = org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yyyy")

    private var prefs: SharedPreferences? = null
    private val prefsName = "shared_preferences"
    private var hasSavedLogin = false
    private var refreshToken = ""
    private var accessToken = ""
    private var userId = ""

    /**
     * Utility function to prevent multiple log in attempts
     *
     * @param loggedIn True if logged in; otherwise false
     */
    private fun setLoggedIn(loggedIn: Boolean) {
        this.loggedIn = loggedIn
    }

    /**
     * Checks whether an update is due
     *
     * @param dateString Date as string
     * @return Boolean Returns true if update is due
     */
    private fun isDateDue(dateString: String): Boolean {
        var isDue = false
        val now = org.joda.time.DateTime()
        val publishDate: org.joda.time.DateTime

        try {
            // The store date is expected as a full month name, a two-digit day, a comma and a
            // four-digit year, which is the shape fetchStoreVersion rebuilds.
            publishDate = org.joda.time.DateTime.parse(
                dateString,
                org.joda.time.format.DateTimeFormat.forPattern("MMMM dd, yyyy")
            )

            // There is a three-day grace period after the store publish date. If parsing fails,
            // isDue stays false, so the update is not enforced.
            if (now.isAfter(publishDate.plusDays(3)))
                isDue = true
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return isDue
    }

    /**
     * Show dialog for error messages
     *
     * @param title        The error title
     * @param message      The error message
     * @param errorType    The type of error
     */
    private fun showDialog(title: String, message: String, errorType: ErrorType) {
        val customizeDialog: View = layoutInflater.inflate(
            R.layout.popup_confirmdialog,
            null
        )
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(customizeDialog)
        val dialog = dialogBuilder.create()
        // The dialog cannot be dismissed without a button, so the user must either exit or take
        // the offered action.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        val msg = customizeDialog.findViewById<TextView>(R.id.popup_msg)
        msg.typeface = Typeface.createFromAsset(assets, "Montserrat-Bold.otf")
        msg.text = title
        val msg2 = customizeDialog.findViewById<TextView>(R.id.popup_msg2)
        msg2.typeface = Typeface.createFromAsset(assets, "Montserrat-Regular.otf")
        msg2.text = message

        val btnNo = customizeDialog.findViewById<Button>(R.id.btn_no)
        btnNo.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        btnNo.text = getString(R.string.exit)
        btnNo.typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf")

        when (errorType) {
            ErrorType.updateRequired -> {
                val btnOk = customizeDialog.findViewById<Button>(R.id.btn_ok)
                btnOk.text = getString(R.string.ok)
                btnOk.visibility = View.VISIBLE
                btnOk.typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf")
                btnOk.setOnClickListener {
                    val appPackageName = packageName

                    try {
                        // Opens the store app through the market scheme, falling back to the web
                        // page when no activity handles it.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }

                    dialog.dismiss()
                    finish()
                }
            }
            ErrorType.serverError -> {
                val btnOk = customizeDialog.findViewById<Button>(R.id.btn_ok)
                btnOk.text = getString(R.string.retry)
                btnOk.visibility = View.VISIBLE
                btnOk.typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf")
                btnOk.setOnClickListener {
                    // Retrying clears loggedIn so that continueStartup is allowed to refresh the
                    // token again.
                    setLoggedIn(false)
                    continueStartup()
                    dialog.dismiss()
                }
            }
            ErrorType.tokenError -> {
                // For a token error, the caller's title and message are ignored and replaced by
                // the fixed token-expired texts.
                msg.text = getText(R.string.error_header)
                msg2.text = getText(R.string.error_tokenexpired)
                val btnOk = customizeDialog.findViewById<Button>(R.id.btn_ok)
                btnOk.text = getString(R.string.ok)
                btnOk.visibility = View.VISIBLE
                btnOk.typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf")
                btnOk.setOnClickListener {
                    openSignIn()
                    dialog.dismiss()
                }
            }
            ErrorType.connectionError -> {
                val btnOk = customizeDialog.findViewById<Button>(R.id.btn_ok)
                btnOk.text = getString(R.string.retry)
                btnOk.visibility = View.VISIBLE
                btnOk.typeface = Typeface.createFromAsset(assets, "Montserrat-SemiBold.otf")
                btnOk.setOnClickListener {
                    // As with a server error, loggedIn is cleared first so the refresh guard lets
                    // the retry through.
                    setLoggedIn(false)
                    continueStartup()
                    dialog.dismiss()
                }
            }
        }

        dialog.show()
    }

    /**
     * Fetch firebase push token
     */
    fun fetchPushToken() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {

                // On failure there is no token, so, as with a missing one, device registration is
                // skipped and the profile is loaded.
                if (!task.isSuccessful) {
                    Log.w("gidf", "getInstanceId failed", task.exception)
                    loadUserData()
                    return
                }

                // A missing token skips device registration and goes straight to the profile load.
                val pushToken: String? = task.result?.token

                if (pushToken != null) {
                    // Device registration finishes, or is given up on, before the profile is
                    // loaded.
                    registerDevice(pushToken, object : DoneCallback {
                        override fun onDone(): Void? {
                            loadUserData()
                            return null
                        }
                    })
                } else
                    loadUserData()
            }
        })
    }

    fun checkAppVersion() {
        GlobalScope.launch {
            // The store fetch runs off the main thread. Its result is handled on Main because
            // checkVersionUpdate may inflate and show a dialog.
            val storeVersionFetched = fetchStoreVersion()

            withContext(Dispatchers.Main) {
                // A splash the user has left by now starts nothing and shows nothing.
                if (!isFinishing && !isDestroyed)
                    checkVersionUpdate(storeVersionFetched)
            }
        }
    }

    fun checkVersionUpdate(storeVersionFetched: String) {
        // Check for update
        if (appVersion.contains(storeVersionFetched) || isVersionNewer(appVersion, storeVersionFetched) || !isDateDue(storeDate))
            continueStartup()
        else {
            val title = getString(R.string.error_header_updateavailable)
            val message = getString(R.string.error_updateavailable)

            showDialog(title, message, ErrorType.updateRequired)
        }
    }

    suspend fun fetchStoreVersion(): String {
        // Defaults to the installed version. If the fetch or the parse fails, checkVersionUpdate's
        // contains test then passes and startup continues.
        var storeVersionFetched = appVersion

        try {
            val doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getString(R.string.package_name) + "&hl=en")
            // Gives the store page request up to 30 seconds.
            doc.timeout(30000)
            val document = doc.get()
            if (document != null) {

                try {
                    //get the element that holds the version under the 'Additional Information' section (you can see this by inspecting the html with F12)
                    val versionElements = document.select("div[itemprop=softwareVersion]")
                    val versionElement = versionElements.first()
                    storeVersionFetched = versionElement.ownText()

                    val dateElements = document.select("div[itemprop=datePublished]")
                    val dateElement = dateElements.first()
                    storeDate = dateElement.ownText()
                } catch (ex: NullPointerException) {
                    ex.printStackTrace()

                    val root = document.wholeText()

                    // Takes the text between the first "Version" and the following "Requires",
                    // without the whitespace around it, as the version.
                    storeVersionFetched = root.split("Version")
                        .toTypedArray()[1].split("Requires").toTypedArray()[0].trim()

                    // Rebuilds the date as the text after the first "Updated" up to its first
                    // comma, then a comma, then the next five characters (a space plus the
                    // four-digit year).
                    storeDate = root.split("Updated")
                        .toTypedArray()[1].split(",").toTypedArray()[0] + "," +
                            root.split("Updated")
                                .toTypedArray()[1].split(",").toTypedArray()[1].substring(0, 5)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ERROR", "Unable to get app version")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return storeVersionFetched
    }

    /**
     * Get user info from API
     */
    fun loadUserData() {
        UserApi.companion.getUser(
            this@Splash,
            userId,
            accessToken,
            object : DataCallback {
                override fun onData(request: ApiRequest): Void? {
                    handleProfileResponse(request)
                    return null
                }
            }
        )
    }

    /**
     * Handle the response of the profile request
     *
     * @param request The finished request
     */
    fun handleProfileResponse(request: ApiRequest) {
        if (request.response != null) {
            if (request.response!!.getResponseCode() == 200) {
                // If request was successful, get 'data' object from response body
                val data: JSONObject = request.response!!.getJsonResult()!!
                // Parse profile data
                val profile: ProfileInfo = (ProfileInfo.Companion as ProfileInfo.Companion).parse(data)

                member.setUserProfile(profile)
                // Get the current paper
                // currentlyDoing is optional. When it is absent, paper stays null and openMain
                // sends no paper extra.
                if (data.has("currentlyDoing")) {
                    paper = CurrentPaper.Companion.parse(data.getJSONObject("currentlyDoing"))
                }

                openMain()
            } else { //response is not null and response error 
                val error: JSONObject =
                    ErrorResponse.Companion.errorOf(request.response!!.getJsonResult())
                val errorResponse: ErrorResponse? = ErrorResponse.Companion.parse(error)

                // An expired or invalid access token triggers one refresh and then reloads the
                // profile. A second rejection reaches the loggedIn guard in refreshAccessToken.
                if (errorResponse!!.getErrorCode() == "access-token-invalid" ||
                    errorResponse.getErrorCode() == "access-token-expired"
                ) {
                    // Invalid token
                    refreshAccessToken(object : DoneCallback {
                        override fun onDone(): Void? {
                            // Reload...
                            loadUserData()
                            return null
                        }
                    })
                } else {
                    if (errorResponse.getErrorMessage().isNotEmpty()) {
                        val title = getString(R.string.error_header)
                        showDialog(title, errorResponse.getErrorMessage(), ErrorType.serverError)
                    } else {
                        // Show generic error
                        val title = getString(R.string.error_header)
                        val msg = getString(R.string.error)
                        showDialog(title, msg, ErrorType.serverError)
                    }
                }
            }
        } else {
            // Show generic error
            val title = getString(R.string.error_header)
            val msg = getString(R.string.error)
            showDialog(title, msg, ErrorType.serverError)
        }
    }

    /**
     * Go to sign in activity and close the splash screen
     */
    fun openSignIn() {
        val intent = Intent(this@Splash, SignInActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Go to main activity and close the splash screen
     */
    fun openMain() {
        val intent = Intent(this@Splash, MainActivity::class.java)
        // member must already be set by a successful token refresh, because it is lateinit. The
        // extra keys are the names MainActivity has to read.
        intent.putExtra("intent member", member)
        if (paper != null)
            intent.putExtra("current paper", paper)
        startActivity(intent)
        finish()
    }

    /**
     * Gets started when splash activity
     * is opened
     */
    fun continueStartup() {
        // A saved login always refreshes the access token first, since only the refresh token and
        // user id are restored from preferences.
        if (hasSavedLogin) { // Saved login found, refresh access token
            refreshAccessToken(object : DoneCallback {
                override fun onDone(): Void? {
                    // push notifications
                    fetchPushToken()
                    return null
                }
            })
        } else { // User is not logged in, sign in...
            openSignIn()
        }
    }

    /**
     * Get a new access token
     *
     * @param done Done callback
     */
    fun refreshAccessToken(done: DoneCallback?) {
        // After one successful refresh in this session, a further refresh request shows the token
        // error instead of calling the API again. This stops an endless refresh-and-reload loop
        // when the server keeps rejecting the new token.
        if (!loggedIn) {
            UserApi.companion.refreshToken(applicationContext, userId, refreshToken, object : DataCallback {
                override fun onData(request: ApiRequest): Void? {
                    handleTokenResponse(request, done)
                    return null
                }
            })
        } else {
            // Show generic error
            val title = getString(R.string.error_header)
            showDialog(title, "", ErrorType.tokenError)
        }
    }

    /**
     * Handle the response of the token refresh request
     *
     * @param request The finished request
     * @param done    Done callback
     */
    fun handleTokenResponse(request: ApiRequest, done: DoneCallback?) {
        if (request.response != null) {
            if (request.response!!.getResponseCode() == 200) {
                // Store new access token
                accessToken = request.response!!.getJsonResult()!!
                    .getString("accessToken")
                refreshToken = request.response!!.getJsonResult()!!
                    .getString("refreshToken")

                // member is rebuilt with an empty profile. handleProfileResponse fills it in
                // later, before openMain reads it.
                member = AuthSession(userId, accessToken, refreshToken, ProfileInfo())

                // Store new refresh token
                val editor: SharedPreferences.Editor? = prefs!!.edit()
                editor!!.putString("uid", userId)
                editor.putString("access token", accessToken)
                editor.putString("refresh token", request.response!!.getJsonResult()!!.getString("refreshToken"))
                editor.putBoolean("login state", true)
                editor.apply()

                // Set logged in true
                setLoggedIn(true)
                // Finish refresh

                done?.onDone()
                return

            } else {
                if (PasswordValidator.isNetworkConnected(this)) {

                    val errorResponse: ErrorResponse? =
                        ErrorResponse.Companion.parse(
                            ErrorResponse.Companion.errorOf(request.response!!.getJsonResult())
                        )

                    val title = getString(R.string.error_header)
                    showDialog(title, errorResponse!!.getErrorMessage(), ErrorType.tokenError)
                } else {
                    // No connection...
                    // Try again
                    refreshAccessToken(done)
                    return
                }
            }
        } else {
            // Try again if problem is caused by
            // connection
            if (PasswordValidator.isNetworkConnected(this)) {
                // With a null responseObject, the parse inside this try throws. The catch then
                // shows the generic message.
                try {
                    val errorResponse: ErrorResponse? =
                        ErrorResponse.Companion.parse(
                            request.response!!.getJsonResult()!!.getJSONObject("error")
                        )

                    val title = getString(R.string.error_header)
                    showDialog(title, errorResponse!!.getErrorMessage(), ErrorType.tokenError)
                } catch (e: Exception) {

                    //no item with key error, set to server error
                    val title = getString(R.string.error_header)
                    val msg = getString(R.string.error)
                    showDialog(title, msg, ErrorType.tokenError)
                }
            } else {
                // No connection...
                // Try again
                refreshAccessToken(done)
                return
            }
        }

        // Reset all fields if token refresh fails
        val editor: SharedPreferences.Editor? = prefs!!.edit()
        editor!!.putString("uid", "")
        editor.putString("access token", "")
        editor.putString("refresh token", "")
        editor.putBoolean("login state", false)
        editor.commit()
    }

    /**
     * Register device for push notifications
     *
     * @param deviceId The firebase push token
     */
    fun registerDevice(deviceId: String, done: DoneCallback?) {
        UserApi.companion.registerDevice(this@Splash, userId, accessToken, deviceId, object : DataCallback {
            override fun onData(request: ApiRequest): Void? {
                handleDeviceResponse(request, deviceId, done)
                return null
            }
        })
    }

    /**
     * Handle the response of the device registration request
     *
     * @param request  The finished request
     * @param deviceId The firebase push token
     * @param done     Done callback
     */
    fun handleDeviceResponse(request: ApiRequest, deviceId: String, done: DoneCallback?) {
        if (request.response != null) {
            // Successful registration
            if (request.response!!.getResponseCode() == 200) {
                done?.onDone()
            } else { // Registration failed
                val error: JSONObject =
                    ErrorResponse.Companion.errorOf(request.response!!.getJsonResult())
                val errorResponse: ErrorResponse? =
                    ErrorResponse.Companion.parse(error)

                // Token errors during registration refresh the token and then register again with
                // the same push token.
                if (errorResponse!!.getErrorCode() == "access-token-invalid" ||
                    errorResponse.getErrorCode() == "access-token-expired"
                ) {
                    // Invalid token
                    refreshAccessToken(object : DoneCallback {
                        override fun onDone(): Void? {
                            // Try again
                            registerDevice(deviceId, done)
                            return null
                        }
                    })
                } else {
                    // Any other error, with or without a message, lets startup continue without
                    // registration.
                    done?.onDone()
                }
            }
        } else {
            // Show generic error
            val title = getString(R.string.error_header)
            val msg = getString(R.string.error)
            // A null registration response shows a server error, whose retry restarts the whole
            // startup sequence.
            showDialog(title, msg, ErrorType.serverError)
        }
    }

    /**
     * Determine if the installed version is newer than the store version
     *
     * @param currentVersion App version
     * @param versionAvailable Version in PlayStore
     * @return Boolean indicating if the installed version is newer
     */
    fun isVersionNewer(currentVersion: String, versionAvailable: String): Boolean {
        var isNewer = false

        val levelsAvailable: MutableList<Int> = ArrayList()
        val levelsInstalled: MutableList<Int> = ArrayList()

        val install = StringTokenizer(currentVersion, ".")
        while (install.hasMoreTokens()) {
            val level = install.nextToken()
            levelsInstalled += level.toInt()
        }

        // The store's text may be words ("Varies with device"); a part that is no number counts
        // as 0, so it never makes the store version look newer.
        val available = StringTokenizer(versionAvailable, ".")
        while (available.hasMoreTokens()) {
            val level = available.nextToken()
            levelsAvailable += level.toIntOrNull() ?: 0
        }

        if (levelsInstalled.size == levelsAvailable.size) {
            for (i in levelsInstalled.indices) {
                // A lower level decides the comparison
                if (levelsInstalled[i] < levelsAvailable[i]) break
                if (isNewer == false && levelsInstalled[i] > levelsAvailable[i]) {
                    isNewer = true
                }
            }
        } else if (levelsInstalled.size > levelsAvailable.size) {
            for (i in levelsAvailable.indices) {
                if (levelsInstalled[i] < levelsAvailable[i]) break
                if (isNewer == false) {
                    // When all shared parts are equal, the extra trailing parts on the installed
                    // side make it newer.
                    if (levelsInstalled[i] > levelsAvailable[i] ||
                        (levelsInstalled[i] == levelsAvailable[i] && i == levelsAvailable.size - 1)
                    ) {
                        isNewer = true
                    }
                }
            }
        } else {
            for (i in levelsInstalled.indices) {
                if (levelsInstalled[i] < levelsAvailable[i]) break
                if (isNewer == false && levelsInstalled[i] > levelsAvailable[i]) {
                    isNewer = true
                }
            }
        }

        return isNewer
    }

    /**
     * Started when splash activity is launched
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // An empty Bundle is passed to super when there is no saved state, so super never receives
        // null.
        if (savedInstanceState == null)
            super.onCreate(Bundle())
        else
            super.onCreate(savedInstanceState)

        com.livefront.bridge.Bridge.restoreInstanceState(this, savedInstanceState)

        setContentView(R.layout.splash)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE)

        // The first-launch and review-request values are written only once, on the very first
        // launch.
        if (!prefs!!.contains("firstlaunchdate")) {
            val editor: SharedPreferences.Editor? = prefs!!.edit()
            val now = org.joda.time.DateTime.now()
            //save current date
            editor!!.putString("firstlaunchdate", now.toString(dateFormat))
            editor.putString("lastreviewrequestdate", now.toString(dateFormat))
            editor.putInt("paperattempts", 0)
            editor.putBoolean("nomorerequest", false)
            editor.apply()
        }

        // Get saved refresh token and user id
        refreshToken = prefs!!.getString("refresh token", "")!!
        userId = prefs!!.getString("uid", "")!!

        // The saved login state is honored only when both the refresh token and the user id are
        // non-empty.
        if (refreshToken.isNotEmpty() && userId.isNotEmpty()) {
            hasSavedLogin = prefs!!.getBoolean("login state", false)
        }

        // Installed app version
        appVersion = "2.2.1"

        val lblTitle = findViewById<TextView>(R.id.lblTitle)
        lblTitle.typeface = Typeface.createFromAsset(assets, "Montserrat-Bold.otf")

        // Set progress bar color
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.indeterminateDrawable
            .setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimaryLight),
                PorterDuff.Mode.MULTIPLY
            )

        // Start the app
        if (!initialized) {
            // Check for app update
            if (PasswordValidator.isNetworkConnected(this))
                // The version check runs only when online. Offline, the connection dialog's retry
                // skips the version check and goes straight to continueStartup.
                checkAppVersion()
            else { // No connection
                val title = getString(R.string.error_header)
                val message = getString(R.string.error_network)

                showDialog(title, message, ErrorType.connectionError)
            }
        }
    }
}
