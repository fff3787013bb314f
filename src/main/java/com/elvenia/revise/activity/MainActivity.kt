/*
 * Hosts the signed-in part of the app: it swaps fragments into one container, runs a side drawer
 * whose menu depends on the member's membership, and wraps the paper and user API calls. Each
 * response handler follows one pattern: a 200 updates state, an access-token-invalid or
 * access-token-expired error calls refreshSession and then re-issues the same request from that
 * callback, and anything else shows a toast or dialog. The companion object holds process-wide
 * state (the running instance, the member session, the current paper and two mode flags). onCreate
 * must fill this state before other methods run. Shared preferences keep the stored tokens and the
 * rating-prompt counters: attempts, next prompt date and opt-out.
 */
package com.elvenia.revise.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.elvenia.revise.R
import com.elvenia.revise.adapter.AccountButtonAdapter
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.callback.StringCallback
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.CurrentPaper
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Plan
import com.elvenia.revise.model.ProfileInfo
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.paper.ContactUsFragment
import com.elvenia.revise.paper.HomeFragment
import com.elvenia.revise.paper.PaperFragment
import com.elvenia.revise.paper.PastPapersFragment
import com.elvenia.revise.paper.StudentPastPapersFragment
import com.elvenia.revise.account.ManageAccountsFragment
import com.elvenia.revise.account.MyAccountFragment
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.elvenia.revise.dialog3.ConfirmDialog
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.dialog3.MessageDialog
import com.elvenia.revise.dialog3.RatingDialog

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import billing.StoreBilling

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import java.util.ArrayList

class MainActivity : AppCompatActivity() {

	/**
	 * State shared by every instance. onCreate sets instance, member, grades and gradeShort, so
	 * the companion functions that use instance!! throw if no MainActivity has been created yet.
	 */
	companion object {
		var instance: MainActivity? = null
		var currentPaper: CurrentPaper? = null
		var isTrialMode = false

		/**
		 * Filled from resources in onCreate. Reading it earlier throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var grades: Array<String>

		lateinit var gradeShort: Array<String>

		/**
		 * Taken from the "intent member" extra in onCreate. handleRefreshResponse replaces its
		 * tokens, and handleUserDetailsResponse replaces its userProfile.
		 */
		lateinit var member: AuthSession
		/**
		 * Set true by the openPaper functions and false by showHomePage, onCreate and a successful
		 * exit. While true, openDrawer does nothing and the back key asks to leave the app.
		 */
		private var paperInProgress = false

		/**
		 * The callback is kept on the running instance so that deliverScanResult can pass the
		 * scanned string back once ScanActivity reports it. The intent is built with
		 * BaseFragment's activity as its context.
		 */
		fun startScan(resultCallback: StringCallback) {
			instance!!.resultCallback = resultCallback
			val intent = Intent(BaseFragment.companion.activity, ScanActivity::class.java)
			instance!!.startActivity(intent)
		}

		/**
		 * Does nothing when no MainActivity has been created.
		 */
		fun refreshUserDetails(callback: DoneCallback?) {
			instance?.fetchUserDetails(callback)
		}

		/**
		 * Stores the three values on the running instance. It throws if instance is null.
		 */
		fun setNavigation(navigate: Boolean, navigationTarget: String, navigationContent: String) {
			instance!!.shouldNavigate = navigate
			instance!!.navigationTarget = navigationTarget
			instance!!.navigationContent = navigationContent
			instance!!.prepareBundle()
		}
	}

	/**
	 * Passed to ActivityCompat.requestPermissions as the request code.
	 */
	private val permissionRequestCode: Int = 255

	private var sharedPreferences: SharedPreferences? = null
	lateinit var drawer: DrawerLayout
	private lateinit var imgAvatar: ImageView
	private lateinit var lblName: TextView
	private lateinit var lblAccountType: TextView
	private lateinit var mDrawerToggle: ActionBarDrawerToggle
	private lateinit var left_slider: RelativeLayout
	private lateinit var listview: ListView
	private lateinit var arrayList: ArrayList<String>
	private lateinit var adapter: AccountButtonAdapter
	private lateinit var layoutAd: LinearLayout
	private lateinit var mTransaction: FragmentTransaction
	private var currentFragment: Fragment? = null
	private lateinit var ratingDialog: RatingDialog
	private lateinit var confirmationDialog: ConfirmDialog
	private lateinit var progressDialog: LoadingDialog
	private lateinit var messageDialog: MessageDialog
	private var shouldNavigate: Boolean? = null
	private var navigationTarget: String? = null
	private var navigationContent: String? = null
	/**
	 * A one-shot callback for a scan result, cleared after delivery.
	 */
	private var resultCallback: StringCallback? = null
	/**
	 * Set by requestPermissions and run by onRequestPermissionsResult only when the camera
	 * permission is held.
	 */
	private var permissionCallback: DoneCallback? = null
	/**
	 * When set, the next back press runs it instead of the normal back handling, and then it is
	 * cleared.
	 */
	private var backPressCallback: DoneCallback? = null
	private lateinit var mInterstitialAd: InterstitialAd
	/**
	 * Day precision only. A stored date is parsed back as midnight of that day, so a value written
	 * by saveReviewDate becomes "due" from midnight three days later.
	 */
	private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy")

	/**
	 * On 200 the open paper is forgotten locally. On a token error the tokens are renewed and
	 * exitPaper is sent again with the same paperId. A null response or any other error dismisses
	 * the progress dialog and shows a toast.
	 */
	private fun handleExitPaperResponse(request: ApiRequest) {
		if (request.response != null) {
			if (request.response!!.responseCode == 200) {
				currentPaper = null
				paperInProgress = false
				progressDialog.dismiss()
				return
			}
			val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
			if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
				refreshSession(object : DoneCallback {
					override fun onDone(): Void? {
						// currentPaper!! is read again only after the refresh finishes, so it must
						// still be set at that point.
						PaperApi.INSTANCE.exitPaper(this@MainActivity, member.uid, member.accessToken, currentPaper!!.paperId, true, object : DataCallback {
							override fun onData(request: ApiRequest): Void? {
								handleExitPaperResponse(request)
								return null
							}
						})
						return null
					}
				})
				return
			}
		}
		progressDialog.dismiss()
		Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
	}

	/**
	 * Returns true when there was an entry to pop. popBackStack only queues the pop, so the
	 * fragment changes after this returns.
	 */
	private fun popBackStackIfAny(): Boolean {
		val fragmentManager = supportFragmentManager
		var popped = false
		if (fragmentManager.backStackEntryCount > 0) {
			popped = true
			supportFragmentManager.popBackStack()
		}
		return popped
	}

	/**
	 * Appends to arrayList, which initViews creates empty. The adapter reports positions in this
	 * filtered list. Family owners keep every entry and are routed by navigateFamily (positions 0
	 * to 5). Everyone else loses index 3 and is routed by navigateStudent (0 to 4), so their
	 * position 3 is the original entry 4.
	 */
	private fun populateMenu() {
		val stringArray = resources.getStringArray(R.array.list_items)
		val subscription = member.userProfile.activeMembership
		var index = 0
		// Item 3 is listed only for family account owners
		if (subscription != null) {
			if (member.userProfile.activeMembership!!.type == 1) {
				if (member.userProfile.parent != null) {
					val length = stringArray.size
					while (index < length) {
						if (index != 3) {
							arrayList.add(stringArray[index])
						}
						index++
					}
				} else {
					val length2 = stringArray.size
					while (index < length2) {
						arrayList.add(stringArray[index])
						index++
					}
				}
			} else {
				val length3 = stringArray.size
				while (index < length3) {
					if (index != 3) {
						arrayList.add(stringArray[index])
					}
					index++
				}
			}
		} else {
			val length4 = stringArray.size
			while (index < length4) {
				if (index != 3) {
					arrayList.add(stringArray[index])
				}
				index++
			}
		}
		adapter = AccountButtonAdapter(this, arrayList, object : IndexCallback {
			override fun onIndex(position: Int): Void? {
				navigateToMenuItem(position)
				return null
			}
		})
		listview.setAdapter(adapter)
	}

	/**
	 * Accounts that are unverified, or whose grade is -1 or lower, land on My Account. The grade
	 * case also turns on trial mode. After that the membership decides the ads. With no
	 * membership, resolveAccountType runs and the banner is set up. A family owner gets the banner
	 * and Manage Accounts. Any other type except -1 returns without setting up the banner. Type -1
	 * falls through to the banner.
	 */
	private fun routeByAccount() {
		if (!(member.userProfile.isEmailVerified && member.userProfile.grade > -1)) {
			isTrialMode = member.userProfile.grade <= -1
			showMyAccount()
			val profile = member.userProfile
			if (!profile.isEmailVerified) {
				showMessageDialog(null, getString(R.string.verificationrequired), getString(R.string.msg_unverified2))
			}
		}
		val profile = member.userProfile
		if (profile.activeMembership == null) {
			resolveAccountType()
		} else {
			val subscription = member.userProfile.activeMembership!!
			if (subscription.type != -1) {
				if (member.userProfile.activeMembership!!.type == 1) {
					if (member.userProfile.parent == null) {
						showInterstitialOrBanner(true)
						showManageAccounts()
					}
					return
				}
				return
			}
		}
		showInterstitialOrBanner(true)
	}

	private fun buildStoreIntent(url: String): Intent {
		val uri: Uri = Uri.parse(String.format("%s?id=%s", url, packageName))
		val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
		// The store page opens as its own document and is not kept in this app's history.
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
		return intent
	}

	/**
	 * member must already be set, because populateMenu reads its profile. onCreate assigns member
	 * before calling this.
	 */
	private fun initViews() {
		drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
		left_slider = findViewById<View>(R.id.navigation_drawer) as RelativeLayout
		listview = findViewById<View>(R.id.list_slidermenu) as ListView
		imgAvatar = findViewById(R.id.imgAvatar)
		lblName = findViewById(R.id.lblName)
		lblAccountType = findViewById(R.id.lblAccountType)
		arrayList = ArrayList<String>()
		populateMenu()
		mDrawerToggle = object : ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {}
		// The toolbar's navigation button steps back one fragment instead of toggling the drawer.
		mDrawerToggle.setToolbarNavigationClickListener(View.OnClickListener { popBackStackIfAny() })
		drawer.addDrawerListener(mDrawerToggle)
	}

	/**
	 * The anchored adaptive size needs a width in dp, found as pixels divided by density. Before
	 * layout the container width reads 0, so the screen width is used instead. For example, 1080
	 * px at density 2.75 gives 392 dp. Ad-free users, or a call with false, only hide the
	 * container.
	 */
	private fun showInterstitialOrBanner(showAds: Boolean) {
		if (showAds && !AppConfig.accessor.isAdFree) {
			layoutAd = findViewById(R.id.layoutAd)
			MobileAds.initialize(applicationContext)
			val display: Display = windowManager.defaultDisplay
			val outMetrics = DisplayMetrics()
			display.getMetrics(outMetrics)
			val density: Float = outMetrics.density
			var width: Float = layoutAd.width.toFloat()
			if (width == 0.0f) {
				width = outMetrics.widthPixels.toFloat()
			}
			val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (width / density).toInt())
			val adView = AdView(this)
			layoutAd.addView(adView)
			val builder = AdRequest.Builder()
			adView.setAdSize(adSize)
			// The ad unit is picked by AppConfig.accessor.isDevelopBuild.
			adView.setAdUnitId(if (AppConfig.accessor.isDevelopBuild) "ca-app-pub-3940256099942544/6300978111" else "YOUR_BANNER_AD_UNIT_ID")
			adView.loadAd(builder.build())
			adView.setOnClickListener(View.OnClickListener { onSaveInstanceState(Bundle()) })
		} else {
			layoutAd = findViewById(R.id.layoutAd)
			layoutAd.setVisibility(View.GONE)
		}
	}

	/**
	 * Does nothing before any fragment is shown, and does nothing when My Account is already on
	 * top, so repeated taps do not stack copies. The other show functions use the same guard.
	 */
	fun showMyAccount() {
		val fragment = currentFragment
		if (fragment != null) {
			if (fragment.tag != "MyAccount") {
				showFragment(MyAccountFragment(), "MyAccount", true, true)
			}
		}
	}

	fun showFragment(fragment: BaseFragment, tag: String, addToBackStack: Boolean, replace: Boolean) {
		replaceFragment(fragment, tag, addToBackStack, replace)
		closeDrawer()
	}

	/**
	 * Every fragment change goes through here. currentFragment is updated right after commit, and
	 * the tag checks in the show functions read it.
	 */
	fun replaceFragment(fragment: BaseFragment, tag: String, addToBackStack: Boolean, replace: Boolean) {
		// Fragments reach the activity through BaseFragment.companion.activity, so it is updated before
		// any fragment is attached.
		if (BaseFragment.companion.activity != this) {
			BaseFragment.companion.activity = this
		}
		mTransaction = supportFragmentManager.beginTransaction()
		// The four animations are used for enter, exit, pop-enter and pop-exit, in that order.
		mTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
		// Fragments not added to the back stack are treated as roots, and the earlier back stack
		// is cleared first.
		if (addToBackStack) {
			mTransaction.addToBackStack(tag)
		} else {
			clearFragmentBackStack()
		}
		if (replace) {
			mTransaction.replace(R.id.container, fragment, tag)
		} else {
			mTransaction.add(R.id.container, fragment, tag)
		}
		mTransaction.commit()
		currentFragment = fragment
	}

	fun replaceFragmentAndClose(fragment: BaseFragment, tag: String, addToBackStack: Boolean) {
		replaceFragment(fragment, tag, addToBackStack, true)
		closeDrawer()
	}

	/**
	 * Queues one pop per entry, counted once at the start. For example, with three entries, three
	 * pops are queued.
	 */
	private fun clearFragmentBackStack() {
		repeat(supportFragmentManager.backStackEntryCount) { supportFragmentManager.popBackStack() }
	}

	fun closeDrawer() {
		if (drawer.isDrawerOpen(left_slider)) {
			drawer.closeDrawer(left_slider)
		}
	}

	/**
	 * Once set, neither rateAppIfDue nor checkRatingPrompt shows the rating dialog again.
	 */
	fun markRatingDone() {
		val edit: SharedPreferences.Editor = sharedPreferences!!.edit()
		edit.putBoolean("nomorerequest", true)
		edit.apply()
	}

	/**
	 * The callback is stored before the check so that onRequestPermissionsResult can run it after
	 * the system prompt.
	 */
	fun requestPermissions(permissions: Array<String>, callback: DoneCallback?) {
		permissionCallback = callback
		for (permission in permissions) {
			// One missing permission causes the whole array to be requested at once. If every
			// permission is already granted, the stored callback is not run here.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
				return
			}
		}
	}

	/**
	 * Null until onCreate has loaded the preferences.
	 */
	fun getPreferences(): SharedPreferences? {
		return sharedPreferences
	}

	fun prepareBundle() {
		Bundle()
	}

	/**
	 * Raises "paperattempts" by one on each call until the user opts out. When no date is stored,
	 * the default is today's date, which parses to midnight, so it counts as passed. For example,
	 * with a threshold of 3 and a stored count of 2, no dialog shows and 3 is saved. On the next
	 * due call the dialog shows and 4 is saved.
	 */
	fun rateAppIfDue() {
		if (!sharedPreferences!!.getBoolean("nomorerequest", false)) {
			var attempts = sharedPreferences!!.getInt("paperattempts", 0)
			val edit: SharedPreferences.Editor = sharedPreferences!!.edit()
			val now = DateTime.now()
			val formatter: DateTimeFormatter = dateFormatter
			if (now.isAfter(formatter.parseDateTime(sharedPreferences!!.getString("lastreviewrequestdate", now.toString(formatter))))) {
				// The dialog shows only after the attempt count reaches
				// AppConfig.accessor.reviewAttemptThreshold and the stored date has passed.
				if (attempts >= AppConfig.accessor.reviewAttemptThreshold) {
					ratingDialog.show()
				} else {
					edit.putInt("paperattempts", attempts + 1)
					edit.apply()
				}
			}
			// Writes attempts + 1 again. Whether the dialog showed or not, each call raises the
			// stored count by exactly one.
			attempts++
			edit.putInt("paperattempts", attempts)
			edit.apply()
		}
	}

	/**
	 * Reloads after every close so a fresh ad is ready for the next showInterstitial.
	 */
	fun loadInterstitialAd() {
		mInterstitialAd = InterstitialAd(this)
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID")
		mInterstitialAd.setAdListener(object : AdListener() {
			override fun onAdClosed() {
				mInterstitialAd.loadAd(AdRequest.Builder().build())
			}
		})
		mInterstitialAd.loadAd(AdRequest.Builder().build())
	}

	/**
	 * Refused in trial mode and while a paper is open.
	 */
	fun openDrawer() {
		if (!drawer.isDrawerOpen(left_slider) && !isTrialMode && !paperInProgress) {
			drawer.openDrawer(left_slider)
		}
	}

	/**
	 * HomeFragment is added as a root, so the back stack is cleared and the drawer can be used
	 * again.
	 */
	fun showHomePage() {
		unlockDrawer()
		paperInProgress = false
		replaceFragment(HomeFragment(), "HomePage", false, true)
	}

	/**
	 * The opt-out is saved before the store opens. If no app handles the market scheme, the web
	 * URL is used instead.
	 */
	fun openPlayStore() {
		markRatingDone()
		try {
			startActivity(buildStoreIntent("market://details"))
		} catch (e: ActivityNotFoundException) {
			startActivity(buildStoreIntent("https://play.google.com/store/apps/details"))
		}
	}

	/**
	 * Requires currentPaper to be set. The response goes to handleCurrentPaperResponse with the
	 * same callback.
	 */
	fun fetchCurrentPaper(callback: DoneCallback?) {
		progressDialog.show()
		PaperApi.INSTANCE.getPaper(this, member.uid, member.accessToken, currentPaper!!.paperId, object : DataCallback {
			override fun onData(request: ApiRequest): Void? {
				handleCurrentPaperResponse(request, callback)
				return null
			}
		})
	}

	/**
	 * A 200 resumes the paper and does not run the callback. A 400 token error refreshes and
	 * retries without running it either. Any other 400 returns to the home page. A non-400 status
	 * only shows a toast. A null response shows a toast and goes home. The callback runs only on
	 * these failure paths.
	 */
	fun handleCurrentPaperResponse(request: ApiRequest, callback: DoneCallback?) {
		if (request.response != null) {
			val statusCode = request.response!!.responseCode
			if (statusCode == 200) {
				progressDialog.dismiss()
				openPaperResume(PaperData.companion.parse(request.response!!.jsonResult!!))
				return
			}
			if (statusCode != 400) {
				progressDialog.dismiss()
				Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
			} else {
				val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
				if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
					// On a token error the paper load is retried once the tokens are renewed, with
					// the same callback.
					refreshSession(object : DoneCallback {
						override fun onDone(): Void? {
							fetchCurrentPaper(callback)
							return null
						}
					})
					return
				}
				progressDialog.dismiss()
				replaceFragment(HomeFragment(), "HomePage", false, true)
			}
		} else {
			progressDialog.dismiss()
			Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
			replaceFragment(HomeFragment(), "HomePage", false, true)
		}
		callback?.onDone()
	}

	/**
	 * currentFragment!! requires that a fragment was shown first, which onCreate does.
	 */
	fun showContactUs() {
		if (currentFragment!!.tag != "ContactUs") {
			showFragment(ContactUsFragment(), "ContactUs", true, true)
		}
	}

	/**
	 * Home is shown as a root, which clears the back stack.
	 */
	fun showHome() {
		val fragment = currentFragment
		if (fragment != null) {
			if (fragment.tag != "HomePage") {
				showFragment(HomeFragment(), "HomePage", false, true)
			}
		}
	}

	/**
	 * Only family owners reach ManageAccountsFragment. Everyone else is passed to
	 * resolveAccountType, and no screen changes.
	 */
	fun showManageAccounts() {
		val fragment = currentFragment
		if (fragment != null) {
			if (fragment.tag != "ManageAccounts") {
				val subscription = member.userProfile.activeMembership
				if (subscription != null && subscription.type == 1) {
					if (member.userProfile.parent == null) {
						showFragment(ManageAccountsFragment(), "ManageAccounts", true, true)
						return
					}
				}
				resolveAccountType()
			}
		}
	}

	/**
	 * Pushes the next prompt three days ahead, at day precision.
	 */
	fun saveReviewDate() {
		val edit: SharedPreferences.Editor = sharedPreferences!!.edit()
		edit.putString("lastreviewrequestdate", DateTime.now().plusDays(3).toString(dateFormatter))
		edit.apply()
	}

	/**
	 * A family owner gets PastPapersFragment, and anyone else gets StudentPastPapersFragment. The
	 * verification check applies only when there is an active membership.
	 */
	fun showPastPapers() {
		val fragment = currentFragment
		if (fragment != null) {
			if (fragment.tag != "PastPapers") {
				val subscription = member.userProfile.activeMembership
				member.userProfile.latestMembership
				val pastPapersFragment: BaseFragment
				if (subscription != null) {
					// A subscriber who is unverified is not let in unless
					// AppConfig.accessor.isSkipVerification is set, and nothing is shown in that case.
					if (!member.userProfile.isEmailVerified && !AppConfig.accessor.isSkipVerification) {
						return
					}
					pastPapersFragment = if (subscription.type == 1 && member.userProfile.parent == null) {
						PastPapersFragment()
					} else {
						StudentPastPapersFragment()
					}
				} else {
					pastPapersFragment = StudentPastPapersFragment()
				}
				showFragment(pastPapersFragment, "PastPapers", true, true)
			}
		}
	}

	/**
	 * Unlike rateAppIfDue, this only reads the counters. It does nothing until a date has been
	 * stored.
	 */
	fun checkRatingPrompt() {
		if (sharedPreferences!!.contains("lastreviewrequestdate")) {
			if (!sharedPreferences!!.getBoolean("nomorerequest", false)) {
				val now = DateTime.now()
				val formatter: DateTimeFormatter = dateFormatter
				val lastRequestDate = formatter.parseDateTime(sharedPreferences!!.getString("lastreviewrequestdate", now.toString(formatter)))
				val attempts = sharedPreferences!!.getInt("paperattempts", 0)
				if (now.isAfter(lastRequestDate) && attempts >= AppConfig.accessor.reviewAttemptThreshold) {
					ratingDialog.show()
				}
			}
		}
	}

	fun lockDrawerClosed() {
		closeDrawer()
		// The drawer cannot be swiped open while a paper is shown.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
	}

	fun restartApp() {
		// The launch intent for this package starts the app afresh, and this activity finishes.
		val packageManager = baseContext.packageManager
		val launchIntentForPackage = packageManager.getLaunchIntentForPackage(baseContext.packageName)
		// The launch activity is reused and the activities above it are cleared.
		launchIntentForPackage!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		startActivity(launchIntentForPackage)
		finish()
	}

	/**
	 * On success handleSignOutResponse clears the stored credentials. A token error renews the
	 * session and calls this again.
	 */
	fun signOut() {
		progressDialog.show()
		UserApi.companion.registerDevice(this, member.uid, member.accessToken, "", object : DataCallback {
			override fun onData(request: ApiRequest): Void? {
				handleSignOutResponse(request)
				return null
			}
		})
	}

	/**
	 * Each scan result reaches its callback at most once.
	 */
	fun deliverScanResult(result: String) {
		resultCallback?.onString(result)
		resultCallback = null
	}

	/**
	 * commit writes the cleared uid, tokens and login state synchronously before the sign-in
	 * screen starts. The refresh goes through BaseFragment's activity reference rather than this.
	 */
	fun handleSignOutResponse(request: ApiRequest) {
		progressDialog.dismiss()
		if (request.response != null) {
			if (request.response!!.responseCode == 200) {
				val edit = sharedPreferences!!.edit()
				edit.putString("uid", "")
				edit.putString("access token", "")
				edit.putString("refresh token", "")
				edit.putBoolean("login state", false)
				edit.commit()
				startActivity(Intent(this, SignInActivity::class.java))
				finish()
				return
			}
			val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
			if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
				progressDialog.show()
				BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
					override fun onDone(): Void? {
						signOut()
						return null
					}
				})
				return
			}
		}
		Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
	}

	/**
	 * Chooses the same layout as populateMenu, so a position means the same entry in both.
	 */
	fun navigateToMenuItem(position: Int) {
		if (member.userProfile.activeMembership != null) {
			val subscription = member.userProfile.activeMembership!!
			if (subscription.type == 1) {
				if (member.userProfile.parent == null) {
					navigateFamily(position)
				} else {
					navigateStudent(position)
				}
			} else {
				navigateStudent(position)
			}
		} else {
			navigateStudent(position)
		}
		closeDrawer()
	}

	/**
	 * Overrides only the next back press, after which onBackPressed clears it.
	 */
	fun setBackPressCallback(callback: DoneCallback?) {
		backPressCallback = callback
	}

	fun fetchUserDetails(callback: DoneCallback?) {
		UserApi.companion.getUser(this, member.uid, member.accessToken, object : DataCallback {
			override fun onData(request: ApiRequest): Void? {
				handleUserDetailsResponse(request, callback)
				return null
			}
		})
	}

	/**
	 * On 200 the profile replaces member.userProfile and the drawer header is updated. A view
	 * error shows a toast, but the callback still runs. A token error refreshes and retries. Any
	 * other error shows the server's message, and the callback is not run.
	 */
	fun handleUserDetailsResponse(request: ApiRequest, callback: DoneCallback?) {
		val message: String?
		if (request.response != null) {
			if (request.response!!.responseCode == 200) {
				val profile = (ProfileInfo.Companion as ProfileInfo.Companion).parse(request.response!!.jsonResult!!)
				member.userProfile = profile
				try {
					lblName.setText(profile.name)
					val avatar = profile.profileIcon
					// profileIcon values 0 to 3 pick avatar1 to avatar4. Any other value, such as
					// 7, falls back to avatar1.
					if (avatar == 0) {
						imgAvatar.setImageResource(R.drawable.avatar1)
					} else if (avatar == 1) {
						imgAvatar.setImageResource(R.drawable.avatar2)
					} else if (avatar == 2) {
						imgAvatar.setImageResource(R.drawable.avatar3)
					} else if (avatar == 3) {
						imgAvatar.setImageResource(R.drawable.avatar4)
					} else {
						imgAvatar.setImageResource(R.drawable.avatar1)
					}
					if (profile.activeMembership != null) {
						lblAccountType.setVisibility(View.VISIBLE)
					} else {
						lblAccountType.setVisibility(View.GONE)
					}
				} catch (e: Exception) {
					Toast.makeText(this, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
				}
				callback?.onDone()
				return
			}
			val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
			if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
				refreshSession(object : DoneCallback {
					override fun onDone(): Void? {
						fetchUserDetails(callback)
						return null
					}
				})
				return
			}
			message = error.errorMessage
		} else {
			message = getString(R.string.error_unexpected)
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Sends the stored refresh token. handleRefreshResponse stores the new tokens and then runs
	 * the callback, which callers use to repeat the request that failed.
	 */
	fun refreshSession(callback: DoneCallback? = null) {
		progressDialog.show()
		UserApi.companion.refreshToken(applicationContext, member.uid, member.refreshToken, object : DataCallback {
			override fun onData(request: ApiRequest): Void? {
				handleRefreshResponse(request, callback)
				return null
			}
		})
	}

	/**
	 * Requires loadInterstitialAd to have run, because mInterstitialAd is lateinit. onCreate does
	 * this.
	 */
	fun showInterstitial() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show()
		} else {
			Log.d("TAG", "The interstitial wasn't loaded yet.")
		}
	}

	fun showConfirmation(mainMsg: String, subMsg: String, action: DoneCallback, confirmText: String?, cancelText: String?) {
		confirmationDialog.setMessages(mainMsg, subMsg, action, confirmText, cancelText)
		confirmationDialog.show()
	}

	/**
	 * A 200 saves both new tokens in member and in preferences, then runs the callback. A failure
	 * while offline calls refreshSession again straight away with the same callback. A failure
	 * while online asks the user to sign in again. Confirming that dialog clears the stored
	 * credentials and opens SignInActivity.
	 */
	fun handleRefreshResponse(request: ApiRequest, callback: DoneCallback?) {
		if (request.response != null) {
			if (request.response!!.responseCode == 200) {
				member.accessToken = request.response!!.jsonResult!!.getString("accessToken")
				member.refreshToken = request.response!!.jsonResult!!.getString("refreshToken")
				val edit = sharedPreferences!!.edit()
				edit.putString("access token", member.accessToken)
				edit.putString("refresh token", member.refreshToken)
				edit.putBoolean("login state", true)
				edit.commit()
				callback?.onDone()
			} else if (!PasswordValidator.isNetworkConnected(this)) {
				refreshSession(callback)
			} else {
				showMessageDialog(object : DoneCallback {
					override fun onDone(): Void? {
						val edit = getPreferences()!!.edit()
						edit.putString("uid", "")
						edit.putString("access token", "")
						edit.putString("refresh token", "")
						edit.putBoolean("login state", false)
						edit.commit()
						startActivity(Intent(this@MainActivity, SignInActivity::class.java))
						finish()
						return null
					}
				}, getString(R.string.error), getString(R.string.error_tokenexpired))
			}
		} else if (!PasswordValidator.isNetworkConnected(this)) {
			refreshSession(callback)
		} else {
			showMessageDialog(object : DoneCallback {
				override fun onDone(): Void? {
					val edit = getPreferences()!!.edit()
					edit.putString("uid", "")
					edit.putString("access token", "")
					edit.putString("refresh token", "")
					edit.putBoolean("login state", false)
					edit.commit()
					startActivity(Intent(this@MainActivity, SignInActivity::class.java))
					finish()
					return null
				}
			}, getString(R.string.error), getString(R.string.error_tokenexpired))
		}
		progressDialog.dismiss()
	}

	/**
	 * The shared dialog is dismissed before it is reused, so a new message replaces one already
	 * shown.
	 */
	fun showMessageDialog(callback: DoneCallback?, title: String, message: String) {
		messageDialog.dismiss()
		messageDialog.setMessages(title, message, callback)
		messageDialog.show()
	}

	/**
	 * Opens the paper as a root with the drawer locked. Unlike openPaperNoResume, it also passes
	 * "bundle_paperresume" as true.
	 */
	fun openPaperResume(paperData: PaperData) {
		lockDrawerClosed()
		paperInProgress = true
		val paperFragment = PaperFragment()
		val bundle = Bundle()
		bundle.putSerializable("bundle_paperdata", paperData)
		bundle.putSerializable("bundle_paperresume", true)
		paperFragment.setArguments(bundle)
		showFragment(paperFragment, "Paper", false, true)
	}

	/**
	 * Positions 0 to 4 open Home, My Account, Past Papers, Contact Us and the sign-out prompt. Any
	 * other position is ignored.
	 */
	fun navigateStudent(position: Int) {
		if (position == 0) {
			showHome()
		} else if (position != 1) {
			if (position != 2) {
				if (position != 3) {
					if (position == 4) {
						confirmSignOut()
					}
				} else {
					showContactUs()
				}
			} else {
				showPastPapers()
			}
		} else {
			showMyAccount()
		}
	}

	/**
	 * The family layout puts Manage Accounts at position 3, so Contact Us and sign-out move to 4
	 * and 5.
	 */
	fun navigateFamily(position: Int) {
		when (position) {
			0 -> {
				showHome()
			}
			1 -> {
				showMyAccount()
			}
			2 -> {
				showPastPapers()
			}
			3 -> {
				showManageAccounts()
			}
			4 -> {
				showContactUs()
			}
			5 -> {
				confirmSignOut()
			}
		}
	}

	fun loadFonts() {
		Typeface.createFromAsset(assets, "Montserrat-BoldItalic.otf")
		Typeface.createFromAsset(assets, "Montserrat-Bold.otf")
		Typeface.createFromAsset(assets, "Montserrat-Regular.otf")
	}

	/**
	 * signOut runs only if the user confirms.
	 */
	fun confirmSignOut() {
		confirmationDialog.setMessages(getString(R.string.header_signout), getString(R.string.msg_signout), object : DoneCallback {
			override fun onDone(): Void? {
				signOut()
				return null
			}
		}, getString(R.string.signout), getString(R.string.cancel))
		confirmationDialog.show()
	}

	/**
	 * Type 0 maps to Plan.STUDENT and type 1 to Plan.FAMILY. With no membership at all it returns
	 * early. With only a latest membership, or any other type, it reaches Plan.TRIAL. The result
	 * stays in a local.
	 */
	fun resolveAccountType(msg1: CharSequence = "") {
		val subscription = member.userProfile.activeMembership
		val trial = member.userProfile.latestMembership
		if (subscription == null) {
			if (trial == null) {
				return
			}
		} else {
			val type = subscription.type
			if (type == 0) {
				val plan = Plan.STUDENT
				return
			}
			if (type == 1) {
				val plan = Plan.FAMILY
				return
			}
		}
		val plan = Plan.TRIAL
	}

	fun openPaperNoResume(paperData: PaperData) {
		lockDrawerClosed()
		paperInProgress = true
		val paperFragment = PaperFragment()
		val bundle = Bundle()
		bundle.putSerializable("bundle_paperdata", paperData)
		paperFragment.setArguments(bundle)
		showFragment(paperFragment, "Paper", false, true)
	}

	fun openUpgrade() {
		openSubscription()
	}

	/**
	 * No plan screen: the plan (the user's pick when null) is bought through the store's billing.
	 * The server's membership is what counts, so a paid purchase only reloads the profile.
	 */
	@JvmOverloads
	fun openSubscription(plan: Plan? = null) {
		// A false result shows the not-paid message and leaves the profile unchanged.
		if (StoreBilling.purchase(plan?.name)) {
			fetchUserDetails(null)
		} else {
			showMessageDialog(null, getString(R.string.error_header), getString(R.string.msg_notpaid))
		}
	}

	fun unlockDrawer() {
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
	}

	/**
	 * The checks run in order. A pending one-shot callback comes first. An open paper next asks to
	 * exit the app. A verified, non-trial member then closes the drawer, pops a fragment or asks
	 * to exit. Other accounts pop a fragment when not on My Account, or otherwise ask to exit.
	 */
	override fun onBackPressed() {
		val callback = backPressCallback
		if (callback != null) {
			callback.onDone()
			backPressCallback = null
		} else {
			if (paperInProgress) {
				confirmationDialog.setMessages(getString(R.string.exit_caps), getString(R.string.msg_exitapp_paper), object : DoneCallback {
					override fun onDone(): Void? {
						finish()
						return null
					}
				}, getString(R.string.yes), getString(R.string.no))
			} else if (!isTrialMode && member.userProfile.isEmailVerified) {
				if (drawer.isDrawerOpen(left_slider)) {
					drawer.closeDrawer(left_slider)
					return
				}
				if (popBackStackIfAny()) {
					return
				}
				confirmationDialog.setMessages(getString(R.string.exit_caps), getString(R.string.msg_exitapp), object : DoneCallback {
					override fun onDone(): Void? {
						finish()
						return null
					}
				}, getString(R.string.yes), getString(R.string.no))
			} else if (currentFragment!!.tag != "MyAccount") {
				if (popBackStackIfAny()) {
					return
				}
				confirmationDialog.setMessages(getString(R.string.exit_caps), getString(R.string.msg_exitapp), object : DoneCallback {
					override fun onDone(): Void? {
						finish()
						return null
					}
				}, getString(R.string.yes), getString(R.string.no))
			} else {
				confirmationDialog.setMessages(getString(R.string.exit_caps), getString(R.string.msg_exitapp), object : DoneCallback {
					override fun onDone(): Void? {
						finish()
						return null
					}
				}, getString(R.string.yes), getString(R.string.no))
			}
			// Shows whichever exit prompt the branch above prepared. Branches that closed the
			// drawer or popped a fragment have already returned.
			confirmationDialog.show()
		}
	}

	/**
	 * The order matters. The dialogs and preferences come first, because later steps may show or
	 * read them. instance and member are set before initViews reads the profile. replaceFragment
	 * runs before routeByAccount, whose show functions need currentFragment.
	 */
	override fun onCreate(bundle: Bundle?) {
		// super receives an empty Bundle in place of null.
		super.onCreate(if (bundle == null) Bundle() else bundle)
		messageDialog = MessageDialog(this)
		ratingDialog = RatingDialog(this)
		ratingDialog.setActions(object : DoneCallback {
			override fun onDone(): Void? {
				openPlayStore()
				return null
			}
		}, object : DoneCallback {
			override fun onDone(): Void? {
				saveReviewDate()
				return null
			}
		}, object : DoneCallback {
			override fun onDone(): Void? {
				markRatingDone()
				return null
			}
		})
		confirmationDialog = ConfirmDialog(this)
		progressDialog = LoadingDialog(this, getString(R.string.msg_plswait))
		setContentView(R.layout.activity_main)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		sharedPreferences = getSharedPreferences(AppConfig.accessor.prefsName, MODE_PRIVATE)
		sharedPreferences!!.getBoolean("hidehometutorial", false)
		sharedPreferences!!.getBoolean("hidedifftutorial", false)
		sharedPreferences!!.getBoolean("hidereviewtutorial", false)
		instance = this
		// The flag is shared by every instance: a new screen has no paper open until one is shown.
		paperInProgress = false
		// The cast throws if the "intent member" extra is missing.
		member = intent.getSerializableExtra("intent member") as AuthSession
		grades = resources.getStringArray(R.array.grades)
		gradeShort = resources.getStringArray(R.array.gradesShort)
		initViews()
		loadFonts()
		// A paper passed in by the launching screen is resumed, unless its type is "timeAttack".
		// In that case it is ended on the server instead.
		if (intent.hasExtra("current paper")) {
			currentPaper = intent.getSerializableExtra("current paper") as CurrentPaper
			if (currentPaper!!.type != "timeAttack") {
				fetchCurrentPaper(object : DoneCallback {
					override fun onDone(): Void? {
						return null
					}
				})
			} else {
				unlockDrawer()
				paperInProgress = false
				PaperApi.INSTANCE.exitPaper(this, member.uid, member.accessToken, currentPaper!!.paperId, true, object : DataCallback {
					override fun onData(request: ApiRequest): Void? {
						handleExitPaperResponse(request)
						return null
					}
				})
			}
		}
		replaceFragment(HomeFragment(), "HomePage", false, true)
		routeByAccount()
		val now = DateTime.now()
		val formatter: DateTimeFormatter = dateFormatter
		// An absent date defaults to today, which counts as passed. checkRatingPrompt then still
		// requires the key to exist.
		if (now.isAfter(formatter.parseDateTime(sharedPreferences!!.getString("lastreviewrequestdate", now.toString(formatter))))) {
			checkRatingPrompt()
		}
		MobileAds.initialize(this, NoOpAdListener)
		loadInterstitialAd()
	}

	/**
	 * Runs the stored callback when the camera permission is held, whatever request code or
	 * permissions came back. The callback is not cleared, so a later result can run it again.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		val requiredPermissions = arrayOf<String>("android.permission.CAMERA")
		var granted = true
		for (permission in requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false
			}
		}
		if (granted) {
			permissionCallback?.onDone()
		}
	}
}
