/*
 * Drives the account screens of the app under Robolectric against an in-process server, one user
 * story per test. Each test seeds accounts with user(), signs in with start(), then moves through
 * screens with helpers that wait until the expected fragment, dialog, toast or grid appears before
 * acting. Shared state is the current MainActivity in main, which start and recreate replace, and
 * the server's outage and clock, which some tests change mid-story. A default uncaught-exception
 * handler is set before each test and checked after it, so a reply handler that throws on a worker
 * thread fails the test.
 */
package com.elvenia.revise

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import backend.BackendServer
import com.elvenia.revise.account.ChangePasswordFragment
import com.elvenia.revise.account.LinkAccountFragment
import com.elvenia.revise.account.ManageAccountsFragment
import com.elvenia.revise.account.MyAccountFragment
import com.elvenia.revise.account.UnsubscribeFragment
import com.elvenia.revise.account2.AddAccountFragment
import com.elvenia.revise.account2.ChangeChildPasswordFragment
import com.elvenia.revise.account2.ChildAccountsFragment
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.activity.Splash
import com.elvenia.revise.dialog3.DatePickerDialog
import com.elvenia.revise.dialog3.SearchableListDialog
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.dialogs.QrCodeDialog
import com.elvenia.revise.dialogs.UnverifiedDialog
import com.elvenia.revise.login.OAuthDialog
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.support.PasswordValidator
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The account jobs as the drawer, My Account and Manage Accounts reach them, against the backend replacement: the profile
 *  gate (J8), My Account (J18), password (J19), Facebook (J20), family accounts (J21-J25), QR invites (J26), unsubscribe (J27). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : JobTest() {
    /**
     * The activity the test drives now; start replaces it when the test signs in as someone else,
     * and recreate replaces it with the instance the system builds again, so every helper reads it
     * afresh.
     */
    private lateinit var main: MainActivity
    /**
     * Written from whichever thread throws while the test thread reads it in noCrash, hence a list
     * that tolerates writes from other threads during reads.
     */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    /** A reply's handler that throws ends the app on a device; here it ends a worker thread, and the test fails. */
    @Before
    fun watchCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }

    @After
    fun noCrash() {
        // The handler is cleared before the check, so the AssertionError thrown here and any later
        // test no longer feed this list; only the first crash is reported, carried as the cause.
        Thread.setDefaultUncaughtExceptionHandler(null)
        crashes.firstOrNull()?.let { throw AssertionError("a reply's handler threw", it) }
    }

    /**
     * Every account from user() has the password saved here, so the app restores this login at
     * start instead of showing sign-in; launch's activity is cast because a saved login leads to
     * the main screen.
     */
    private fun start(user: BackendServer.User) {
        saveLogin(user.email!!, "Secret#12")
        main = launch() as MainActivity
    }

    /**
     * The display name is the e-mail's local part with its first letter raised: a local part of
     * ann gives Ann, which openChild later waits for as Bob.
     */
    private fun user(email: String, grade: Int = 5, plan: Int? = null, paidBy: String = "card") =
        server.addUser(email, null, "Secret#12", email.substringBefore('@').replaceFirstChar { it.uppercase() }, grade).apply {
            emailVerified = true
            // With a plan, one membership is added that began a day ago and ends thirty days
            // ahead, so it is current whenever the test runs; paidBy records how it was paid,
            // which the Apple test varies.
            if (plan != null) memberships += BackendServer.Membership(plan, 2, Instant.now().minus(Duration.ofDays(1)), Instant.now().plus(Duration.ofDays(30)), paidBy)
        }

    /**
     * A getter, so each read asks the activity's fragment manager again and sees the screen shown
     * now, not the one at the first read.
     */
    private val shown get() = main.fragmentManager.findFragmentById(R.id.container)

    /** Waits for the screen [T], loaded: its views bound and its first reply in. */
    private inline fun <reified T> screen(): T {
        // A screen with no progressFirstload view passes as soon as its type matches, because the
        // failed lookup gives null, which is not VISIBLE.
        until { shown is T && shown.view?.findViewById<View>(R.id.progressFirstload)?.visibility != View.VISIBLE }
        return shown as T
    }

    private fun <V : View> view(id: Int): V = shown.view!!.findViewById(id)

    /** Taps the view [id], which must be on screen. */
    private fun click(id: Int) {
        // Checked first, so tapping a hidden or removed button fails the test instead of firing
        // its listener unseen.
        assertTrue(view<View>(id).isShown)
        view<View>(id).performClick()
        // Runs what the tap posted to the main thread, such as a fragment transaction, before the
        // caller reads the screen again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /** Waits for a dialog on screen whose [id] reads [text]. */
    private fun dialog(id: Int, text: Int): Dialog {
        // Matches by shown text against the string resource; the last showing match wins, so a
        // closed dialog with the same text is ignored.
        val find = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(id)?.text == app.getString(text) } }
        until { find() != null }
        return find()!!
    }

    private fun ok(title: Int) = dialog(R.id.popup_msg, title).findViewById<View>(R.id.btn_ok).performClick()

    /**
     * Taps position in the newest showing list dialog; in the grade list, position 3 comes back
     * from the server as grade 5.
     */
    private fun pick(position: Int) = ShadowDialog.getShownDialogs().filterIsInstance<SearchableListDialog>().last { it.isShowing }
        .findViewById<ListView>(R.id.popup_listView).performItemClick(null, position, position.toLong())

    private fun toast(text: Int) {
        // The assertion repeats the check, so a mismatch is reported with both texts.
        until { ShadowToast.getTextOfLatestToast() == app.getString(text) }
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())
    }

    /** Manage Accounts once it lists [count] accounts: its grid. */
    private fun tiles(count: Int): GridView {
        // The count is compared, not only the screen type, because the grid fills only once the
        // family list reply is handled.
        until { shown is ManageAccountsFragment && view<GridView>(R.id.gridContent).adapter.count == count }
        return view<GridView>(R.id.gridContent).also { assertEquals(count, it.adapter.count) }
    }

    private fun openChild() {
        // Tile 0 is the owner's own account, which opens My Account; tile 1 is the child, the only
        // other account when two are listed.
        tiles(2).performItemClick(null, 1, 1)
        screen<ChildAccountsFragment>()
        // The child's name arrives with its own reply after the screen is shown.
        until { view<TextView>(R.id.lblName).text == "Bob" }
    }

    /** Ann, a family owner, on her child Bob's Change Password screen. */
    private fun openChildPassword() {
        val ann = user("ann@example.com", plan = 1)
        // Setting parent on the server makes the second account her child before the app loads
        // anything.
        user("bob@example.com").parent = ann.uid
        start(ann)
        openChild()
        click(R.id.btnChangePassword)
        screen<ChangeChildPasswordFragment>()
    }

    /** From Manage Accounts, Link, then QR: the scanner opens (after [beforeScan], the device's part) and its camera sees [frame]. */
    private fun scan(frame: Bitmap, beforeScan: () -> Unit = {}) {
        tiles(1)
        click(R.id.btnLink)
        screen<LinkAccountFragment>()
        click(R.id.btnQR)
        beforeScan()
        // The scanner is the first child of the content view of the activity the QR tap started;
        // the bitmap is handed to it as a camera frame.
        val scanner = RunApp.next(main)!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as me.dm7.barcodescanner.zxing.ZXingScannerView
        scanner.onPreviewFrame(frame)
    }

    /** From now on the server answers every call with a 500 whose body has no error object, as a failing server may. */
    private fun serverFails() {
        server.outage = 500 to JSONObject().put("message", "Internal Server Error")
        // Cleared so a toast shown before the outage cannot satisfy the next toast check.
        ShadowToast.reset()
    }

    /** Runs [step] while the server holds back its replies, so that they all come after it. */
    private fun beforeReplies(step: () -> Unit) = synchronized(server) { step() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until nothing has come to it for half a second: the replies already sent are handled. */
    private fun settle() {
        var last = System.currentTimeMillis()
        // last moves forward whenever the looper has work; the wait ends 500 ms after the last
        // busy sight, so a reply handled at 1200 ms pushes the end past 1700 ms.
        until { if (!shadowOf(Looper.getMainLooper()).isIdle) last = System.currentTimeMillis(); System.currentTimeMillis() - last > 500 }
    }

    /** The screen made again, as when the device's dark theme is switched on from the quick settings. */
    private fun recreate() {
        main.recreate()
        // Waiting for the static instance to change means the helpers stop reading the destroyed
        // activity and its fragments.
        until { MainActivity.instance !== main }
        main = MainActivity.instance!!
    }

    /** The app left for another and brought back, through the controller Robolectric made its screen with. */
    private fun awayAndBack() = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(main), "controller").pause().stop().restart().start().resume()

    @Test
    fun anUnverifiedAccountWithNoGradeIsHeldInMyAccountUntilVerifiedWithAGrade() {
        // A grade of -1 leaves the account with no grade, and emailVerified is set back to false;
        // together they hold the user in My Account.
        val ann = user("ann@example.com", grade = -1).apply { emailVerified = false }
        start(ann)
        screen<MyAccountFragment>()
        ok(R.string.verificationrequired)
        main.openDrawer()
        // The drawer stays shut and the back button hidden while the profile is incomplete.
        assertFalse(main.drawer.isDrawerOpen(main.findViewById<View>(R.id.navigation_drawer)))
        assertEquals(View.INVISIBLE, view<View>(R.id.btnBack).visibility)

        click(R.id.layoutUnverified)
        // Resend in the unverified dialog; the server then marks the account verified, as the next
        // assertion checks.
        ShadowDialog.getShownDialogs().filterIsInstance<UnverifiedDialog>().single().findViewById<View>(R.id.btnResend).performClick()
        ok(R.string.verificationsent)
        assertTrue(ann.emailVerified)
        click(R.id.textGrade)
        pick(3)
        click(R.id.btnSave)
        ok(R.string.accountupdated)
        assertEquals(5, ann.grade)
        // The back button returns only once the saved profile is in, so the drawer opens again.
        until { view<View>(R.id.btnBack).visibility == View.VISIBLE }
        main.openDrawer()
        assertTrue(main.drawer.isDrawerOpen(main.findViewById<View>(R.id.navigation_drawer)))
    }

    @Test
    fun myAccountFromTheDrawerSavesTheEditedNameBirthdayAndMobile() {
        val ann = user("ann@example.com")
        start(ann)
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        assertEquals("Ann", view<EditText>(R.id.textName).text.toString())
        // Save starts disabled; the edits below enable it.
        assertFalse(view<View>(R.id.btnSave).isEnabled)
        // The quotes check that the name goes to the server and back unchanged.
        type(R.id.textName, "Ann \"Annie\" Lee")
        type(R.id.textMobile, "91234567")
        click(R.id.textDob)
        ShadowDialog.getShownDialogs().filterIsInstance<DatePickerDialog>().single().run {
            // A month value of 1 is January, as the shown text below confirms.
            yearPicker.value = 2010; monthPicker.value = 1; dayPicker.value = 5
            findViewById<View>(R.id.btn_done).performClick()
        }
        click(R.id.btnSave)
        ok(R.string.accountupdated)
        // The mobile was typed without a country code; the server holds it with +65 in front.
        assertEquals(listOf("Ann \"Annie\" Lee", "+65 91234567"), listOf(ann.name, ann.phone))
        // Only the date part is compared, whatever time of day the stored birthday carries.
        assertTrue(ann.birthday!!.startsWith("2010-01-05"))
        until { !view<View>(R.id.textMobile).isEnabled } // a saved mobile is kept
        assertEquals("05 Jan 2010", view<TextView>(R.id.textDob).text.toString())
    }

    @Test
    fun aChildAccountHasNoPlanTabAndSavesItsProfileWithAMobileAndNoEmail() {
        // A child with no e-mail, made on the server with a family owner as parent, so it can only
        // sign in by mobile.
        val cat = server.addUser(null, "+65 91234567", "Secret#12", "Cat", 4).apply { parent = user("ann@example.com", plan = 1).uid }
        saveLogin("+65 91234567", "Secret#12", byMobile = true)
        main = launch() as MainActivity
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        // The tab selector is gone, so a child never reaches a plan tab.
        assertEquals(View.GONE, view<View>(R.id.layoutSelector).visibility)
        type(R.id.textName, "Caty")
        click(R.id.btnSave)
        ok(R.string.accountupdated)
        assertEquals("Caty", cat.name)
    }

    @Test
    fun unsubscribingFromTheSubscriptionTabEndsThePlanAndRestartsTheApp() {
        val ann = user("ann@example.com", plan = 0)
        start(ann)
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        settle() // its second load, from onResume, binds the tabs again
        click(R.id.btnSubscription)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutSubscription).visibility)
        click(R.id.btnUnsubscribe)
        screen<UnsubscribeFragment>()
        type(R.id.textPassword, "Secret#12")
        click(R.id.btnUnsubscribe)
        ok(R.string.unsubscribed_caps)
        // The membership is kept, marked expiring, rather than removed.
        assertEquals("expiring", ann.memberships.single().status)
        // After unsubscribing the app restarts at the splash screen.
        assertTrue(RunApp.next(main) is Splash)
    }

    @Test
    fun theSubscriptionTabWithNoPlanOffersOneAndAnUnpaidOneChangesNothing() {
        start(user("ann@example.com"))
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        click(R.id.btnSubscription)
        dialog(R.id.popup_msg2, R.string.msg_notpaid)
        assertEquals(View.GONE, view<View>(R.id.layoutSubscription).visibility)
    }

    @Test
    fun aStudentInvitedByEmailJoinsTheFamily() {
        val ann = user("ann@example.com", plan = 1)
        user("cat@example.com").parent = ann.uid
        val bob = user("bob@example.com")
        start(ann)
        tiles(2)
        click(R.id.btnLink)
        screen<LinkAccountFragment>()
        type(R.id.textEmail, "bob@example.com")
        click(R.id.btnLink) // one of two places taken: no warning
        toast(R.string.msg_invitesent)
        tiles(3)
        // The invite was accepted on the server, so the third tile is the linked student.
        assertEquals(ann.uid, bob.parent)
    }

    @Test
    fun aFamilyOwnerStartsInManageAccountsWithATilePerAccountAndTheFirstOpensMyAccount() {
        val ann = user("ann@example.com", plan = 1)
        user("bob@example.com").parent = ann.uid
        start(ann)
        tiles(2).performItemClick(null, 0, 0)
        screen<MyAccountFragment>()
    }

    @Test
    fun aChildsTileShowsThePaperItStartedMoreThanAnHourAgo() {
        val ann = user("ann@example.com", plan = 1)
        user("bob@example.com").parent = ann.uid
        // The server's clock runs 75 minutes behind while the child signs in and starts a paper,
        // so the paper's start is stamped over an hour ago; the clock is put back before the
        // owner's app starts.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-75))
        val bob = AuthSession(call { UserApi.companion.signIn(app, "bob@example.com", "Secret#12", it, false, "device-2") })
        call { PaperApi.INSTANCE.createCustomPaper(app, bob.uid, bob.accessToken, "subject", 0, 5, 45, 5, "normal", "1", null, it) }
        server.clock = Clock.systemUTC()
        start(ann)
        openChild()
        assertEquals("Currently Doing:\nPrimary 6 Mathematics - " + app.getString(R.string.assessment), view<TextView>(R.id.lblCurrentlyDoing).text.toString())
        assertTrue(view<TextView>(R.id.lblStartedAt).text.startsWith("Started at "))
    }

    @Test
    fun anAddedChildGetsAnAccountInTheFamilyThatSignsInByMobile() {
        start(user("ann@example.com", plan = 1))
        tiles(1)
        click(R.id.btnAdd)
        screen<AddAccountFragment>()
        // Quotes in the name and a backslash in the password, both checked after a round trip
        // through the server.
        type(R.id.textName, "Cat \"Kit\"")
        type(R.id.textMobile, "91234567")
        type(R.id.textPassword, "Secret#1\\2")
        type(R.id.textConfirmPassword, "Secret#1\\2")
        click(R.id.textGrade)
        pick(3)
        click(R.id.btnSave)
        dialog(R.id.popup_msg2, R.string.msg_addchild).findViewById<View>(R.id.btn_ok).performClick()
        tiles(2)
        // The new child signs in by mobile with +65 in front, and the name the server returns is
        // the one typed.
        assertEquals("Cat \"Kit\"", call { UserApi.companion.signIn(app, "+65 91234567", "Secret#1\\2", it, true, "device-3") }.getJSONObject("userProfile").getString("name"))
    }

    @Test
    fun aChildsPasswordIsChangedFromItsScreen() {
        openChildPassword()
        type(R.id.textNewPwd, "New\"pass#12")
        type(R.id.textConfirmPwd, "New\"pass#12")
        click(R.id.btnConfirm)
        toast(R.string.msg_passwordchanged)
        // After success the app goes back to the child's screen.
        screen<ChildAccountsFragment>()
        assertTrue(call { UserApi.companion.signIn(app, "bob@example.com", "New\"pass#12", it, false, "device-2") }.has("uid"))
    }

    @Test
    fun changingMyPasswordNeedsTheCurrentOneAndThenSignsInWithTheNewOne() {
        start(user("ann@example.com"))
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        click(R.id.btnChangePwd)
        screen<ChangePasswordFragment>()
        type(R.id.textCurrentPwd, "Wrong#123")
        type(R.id.textNewPwd, "Se\"cret#34")
        type(R.id.textConfirmPwd, "Se\"cret#34")
        click(R.id.btnConfirm)
        // A wrong current password gives an error toast and changes nothing.
        toast(R.string.error_passwordinvalid)
        type(R.id.textCurrentPwd, "Secret#12")
        click(R.id.btnConfirm)
        toast(R.string.msg_passwordchanged)
        // With the right one the change goes through and the app returns to My Account.
        screen<MyAccountFragment>()
        assertTrue(call { UserApi.companion.signIn(app, "ann@example.com", "Se\"cret#34", it, false, "device-1") }.has("uid"))
    }

    @Test
    fun facebookIsLinkedThroughItsPagesAndUnlinkedOnceConfirmed() {
        val ann = user("ann@example.com")
        start(ann)
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        assertEquals(app.getString(R.string.linktofb), view<TextView>(R.id.btnFacebook).text)
        click(R.id.btnFacebook)
        // The device's web view: the page the dialog opens answers with a redirect, which goes to the dialog's client.
        val web = ShadowDialog.getShownDialogs().filterIsInstance<OAuthDialog>().single().webView
        val page = URL(shadowOf(web).lastLoadedUrl)
        // Redirects are not followed so the Location header can be read; it is resolved against
        // the page's URL in case it is relative.
        val location = (page.openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        web.webViewClient.shouldOverrideUrlLoading(web, URL(page, location).toString())
        until { view<TextView>(R.id.btnFacebook).text == app.getString(R.string.unlinkfromfb) }
        // The server now lists a facebook connection for her.
        assertTrue("facebook" in ann.connections)
        click(R.id.btnFacebook)
        ok(R.string.unlinkfromfb)
        until { view<TextView>(R.id.btnFacebook).text == app.getString(R.string.linktofb) }
        assertFalse("facebook" in ann.connections)
    }

    @Test
    fun aStudentsQrCodeScannedByTheParentJoinsTheFamily() {
        val ann = user("ann@example.com", plan = 1)
        val bob = user("bob@example.com")
        start(bob)
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        click(R.id.layoutQrCode)
        // The QR dialog shown to the student; its image is kept for the parent's scan.
        val qr = ShadowDialog.getShownDialogs().filterIsInstance<QrCodeDialog>().single { it.isShowing }.findViewById<ImageView>(R.id.imgQR)
        // The app starts again signed in as the owner, and main now points to her activity.
        start(ann)
        // The camera is granted beforehand, so the scanner opens without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scan((qr.drawable as BitmapDrawable).bitmap)
        toast(R.string.msg_invitesent)
        assertEquals(ann.uid, bob.parent)
    }

    @Test
    fun aScanAsksForTheCameraFirstAndRefusesACodeWithoutTheAppsPrefix() {
        val bob = user("bob@example.com")
        start(user("ann@example.com", plan = 1))
        // The image holds only the invite code, without the prefix other scans carry; the camera
        // is not yet granted, so the block below answers the request.
        scan(PasswordValidator.createQrCode(app, bob.inviteCode)!!) {
            assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Delivers the grant as the system would, after which the scanner opens.
            main.onRequestPermissionsResult(255, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        toast(R.string.msg_invalidqrcode)
        // The refused code links nobody.
        assertEquals(null, bob.parent)
    }

    @Test
    fun atTheLicenceLimitAddingAndLinkingAreWarnedOfAndAFullFamilyIsRefused() {
        // Two children already, so adding or linking one more brings a limit warning first.
        val ann = user("ann@example.com", plan = 1)
        user("bob@example.com").parent = ann.uid
        user("cat@example.com").parent = ann.uid
        val dan = user("dan@example.com")
        start(ann)
        tiles(3)
        click(R.id.btnAdd)
        dialog(R.id.popup_msg2, R.string.msg_addchild_limit_warn).findViewById<View>(R.id.btn_no).performClick()
        // No keeps the user in Manage Accounts.
        assertTrue(shown is ManageAccountsFragment)
        click(R.id.btnLink)
        screen<LinkAccountFragment>()
        type(R.id.textEmail, "dan@example.com")
        click(R.id.btnLink)
        dialog(R.id.popup_msg2, R.string.msg_addchild_limit_warn).findViewById<View>(R.id.btn_ok).performClick()
        // OK goes on, and the server refuses the full family.
        toast(R.string.error_familygroupfull)
        assertEquals(null, dan.parent)
    }

    @Test
    fun aPlanPaidThroughAppleHidesLinkAndAddAndCannotBeCancelledHere() {
        start(user("ann@example.com", plan = 1, paidBy = "apple"))
        tiles(1)
        // With a plan paid through Apple, Link and Add are hidden.
        assertEquals(View.GONE, view<View>(R.id.btnLink).visibility)
        assertEquals(View.GONE, view<View>(R.id.btnAdd).visibility)
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        settle() // its second load, from onResume, binds the tabs again
        click(R.id.btnSubscription)
        assertEquals(View.VISIBLE, view<View>(R.id.btnUnsubscribe).visibility)
        // Unsubscribe is shown but cannot be tapped.
        assertFalse(view<View>(R.id.btnUnsubscribe).isEnabled)
    }

    @Test
    fun invitesAnsweredByAServerErrorWithNoErrorObjectShowAnUnexpectedError() {
        val bob = user("bob@example.com")
        start(user("ann@example.com", plan = 1))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The outage starts after the scanner opens and before the frame is seen, so the invite
        // itself gets the 500.
        scan(PasswordValidator.createQrCode(app, "![GGREVISE]!:" + bob.inviteCode)!!) { serverFails() }
        toast(R.string.error_unexpected)
        ShadowToast.reset()
        // The link screen is still shown, so the same failure is tried through the e-mail invite.
        type(R.id.textEmail, "bob@example.com")
        click(R.id.btnLink)
        toast(R.string.error_unexpected)
        assertEquals(null, bob.parent)
    }

    @Test
    fun myAccountsCallsAnsweredByAServerErrorWithNoErrorObjectShowAnUnexpectedError() {
        start(user("ann@example.com", plan = 0))
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        type(R.id.textName, "Annie")
        // The outage starts after the screen loaded, so only the save fails.
        serverFails()
        click(R.id.btnSave)
        toast(R.string.error_unexpected)
        click(R.id.btnChangePwd)
        screen<ChangePasswordFragment>()
        listOf(R.id.textCurrentPwd, R.id.textNewPwd, R.id.textConfirmPwd).forEach { type(it, "Secret#12") }
        ShadowToast.reset()
        click(R.id.btnConfirm)
        toast(R.string.error_unexpected)
        // The server answers again, so My Account loads on return; the outage is set once more
        // just before unsubscribing.
        server.outage = null
        main.onBackPressed()
        screen<MyAccountFragment>()
        settle() // its second load, from onResume, binds the tabs again
        click(R.id.btnSubscription)
        click(R.id.btnUnsubscribe)
        screen<UnsubscribeFragment>()
        type(R.id.textPassword, "Secret#12")
        serverFails()
        click(R.id.btnUnsubscribe)
        toast(R.string.error_unexpected)
    }

    @Test
    fun aChildsScreenAnsweredByAServerErrorWithNoErrorObjectShowsAnUnexpectedErrorAndItsButtonsWait() {
        openChildPassword()
        type(R.id.textNewPwd, "Newpass#12")
        type(R.id.textConfirmPwd, "Newpass#12")
        serverFails()
        click(R.id.btnConfirm)
        toast(R.string.error_unexpected)
        ShadowToast.reset()
        main.onBackPressed() // Bob's screen again, which loads no child
        screen<ChildAccountsFragment>()
        // The child's screen reloads on return and meets the same error.
        toast(R.string.error_unexpected)
        click(R.id.btnAssignPaper)
        // With no child loaded, Assign Paper leaves the screen where it is.
        assertTrue(shown is ChildAccountsFragment)
    }

    @Test
    fun aChildWhoLeftTheFamilyBeforeItsTileIsTappedLeavesItsScreenEmptyWithIdleButtons() {
        val ann = user("ann@example.com", plan = 1)
        val bob = user("bob@example.com").apply { parent = ann.uid }
        start(ann)
        val grid = tiles(2)
        bob.parent = null // linked to another family meanwhile
        // The grid still lists the child from its earlier load.
        grid.performItemClick(null, 1, 1)
        screen<ChildAccountsFragment>()
        // The loading dialog the child screen shows must close even though no child comes back.
        val loading = ShadowDialog.getLatestDialog()
        until { !loading.isShowing }
        assertFalse(loading.isShowing)
        // Each button is tapped and none leaves the screen.
        listOf(R.id.btnAssignPaper, R.id.btnPastPapers, R.id.btnChangePassword).forEach { click(it) }
        assertTrue(shown is ChildAccountsFragment)
    }

    @Test
    fun repliesToAScreenLeftBeforeTheyCameAreDropped() {
        start(user("ann@example.com", plan = 1))
        tiles(1)
        // My Account is opened and left while the server holds its replies, which then reach a
        // screen already gone.
        beforeReplies { main.navigateToMenuItem(1); idle(); main.onBackPressed(); idle() }
        settle()
        main.navigateToMenuItem(1)
        screen<MyAccountFragment>()
        click(R.id.btnChangePwd)
        screen<ChangePasswordFragment>()
        type(R.id.textCurrentPwd, "Secret#12")
        type(R.id.textNewPwd, "Secret#34")
        type(R.id.textConfirmPwd, "Secret#34")
        // The password change is confirmed and the activity built again before its reply arrives.
        beforeReplies { click(R.id.btnConfirm); recreate() }
        settle()
        // The change still took effect on the server; noCrash then checks that the late replies
        // threw nowhere.
        assertTrue(call { UserApi.companion.signIn(app, "ann@example.com", "Secret#34", it, false, "device-1") }.has("uid"))
    }

    @Test
    fun aFinishedPaperLeavesItsChildsTileWhenTheListIsReloaded() {
        val ann = user("ann@example.com", plan = 1)
        user("bob@example.com").parent = ann.uid
        val bob = AuthSession(call { UserApi.companion.signIn(app, "bob@example.com", "Secret#12", it, false, "device-2") })
        val paper = call { PaperApi.INSTANCE.createCustomPaper(app, bob.uid, bob.accessToken, "subject", 0, 5, 45, 5, "normal", "1", null, it) }.getString("_id")
        start(ann)
        // Re-reads the grid's second tile on each call, so it sees the grid after a reload.
        val row = { tiles(2).getChildAt(1).findViewById<TextView>(R.id.lblCurrentPaper).text.toString() }
        assertTrue(row().isNotEmpty())
        // The paper is finished on the server, out of the app's sight.
        call { PaperApi.INSTANCE.exitPaper(app, bob.uid, bob.accessToken, paper, true, it) }
        // Leaving the app and coming back reloads the family list.
        awayAndBack()
        until { row().isEmpty() }
        assertEquals("", row())
    }

    @Test
    fun aBirthdayInALongerMonthMovedToThisYearEndsWithinThisMonth() {
        // 31 July 2010 picked, then the year wheel turned to this year, whose months stop at June (30 days).
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 6, 15, 12, 0).millis)
        // The finally block releases the fixed clock so later tests see the real time.
        try {
            start(user("ann@example.com"))
            main.navigateToMenuItem(1)
            screen<MyAccountFragment>()
            click(R.id.textDob)
            ShadowDialog.getShownDialogs().filterIsInstance<DatePickerDialog>().single().run {
                // Each wheel turned as by a finger: its value set, then its listener told.
                val turn = { wheel: NumberPicker, to: Int -> wheel.value.let { wheel.value = to; shadowOf(wheel).onValueChangeListener?.onValueChange(wheel, it, to) } }
                turn(yearPicker, 2010); turn(monthPicker, 7); turn(dayPicker, 31); turn(yearPicker, 2026)
                findViewById<View>(R.id.btn_done).performClick()
            }
            // The day is held to 30, the last day of June.
            assertEquals("30 Jun 2026", view<TextView>(R.id.textDob).text.toString())
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
    }
}
