/*
 * Opens SignInEmailDialog and RegistrationDialog directly over an empty Activity with a
 * DetailCallback that records the email and password it receives and then calls done. A refused
 * input therefore leaves handedOn null, and an accepted one sets it. Refusals are read from the
 * latest toast, and PasswordValidator and Country's asset loader are called directly.
 */
package com.elvenia.revise.dialog2

import android.app.Activity
import com.elvenia.revise.R
import com.elvenia.revise.callback.DetailCallback
import com.elvenia.revise.model.Country
import com.elvenia.revise.support.PasswordValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The sign-in and registration dialogs as SignInActivity opens them, over a plain activity. */
@RunWith(RobolectricTestRunner::class)
class SignInDialogsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var handedOn: Pair<String, String>? = null
    /**
     * The callback also calls done.onDone(), after which the first test expects the dialog to be
     * closed.
     */
    private val details = DetailCallback { profile, password, done -> handedOn = profile.email to password; done.onDone() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun emailSignInRefusesEmptyAndMalformedAndHandsOnGoodDetails() {
        val dialog = SignInEmailDialog(activity, details)
        dialog.show()
        // An empty form is refused with msg_noemail before any format check.
        dialog.signInButton.performClick()
        assertEquals(activity.getString(R.string.msg_noemail), toast())
        // An address with no domain suffix is expected to fail the format check even though the
        // password is filled in.
        dialog.emailField.setText("ann@example")
        dialog.passwordField.setText("secret12")
        dialog.signInButton.performClick()
        assertEquals(activity.getString(R.string.error_invalidemail), toast())
        assertNull(handedOn)
        dialog.emailField.setText("ann@example.com")
        dialog.signInButton.performClick()
        assertEquals("ann@example.com" to "secret12", handedOn)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun registrationRefusesUnacceptedTermsAndPasswordMismatch() {
        val dialog = RegistrationDialog(activity, details)
        dialog.show()
        dialog.nameInput.setText("Ann")
        dialog.emailInput.setText("ann@example.com")
        // The grade is set as text from the dialog's grades list instead of through the picker.
        dialog.gradeInput.text = dialog.grades[5]
        dialog.passwordInput.setText("Secret-12")
        dialog.confirmPasswordInput.setText("Secret-13")
        // Terms are checked before passwords: with both wrong, the terms error is the one shown.
        dialog.registerButton.performClick()
        assertEquals(activity.getString(R.string.error_terms), toast())
        dialog.termsLayout.performClick()
        dialog.registerButton.performClick()
        assertEquals(activity.getString(R.string.error_passwordmismatch), toast())
        // The passwords now match but have no uppercase letter, so the character rule refuses
        // them.
        dialog.confirmPasswordInput.setText("secret-12")
        dialog.passwordInput.setText("secret-12")
        dialog.registerButton.performClick()
        assertEquals(activity.getString(R.string.error_passwordwrongchars), toast())
        assertNull(handedOn)
    }

    @Test
    fun passwordNeedsSpecialLowerUpperAndDigitAndPhonesAreChecked() {
        assertTrue(PasswordValidator.isValidPassword("Secret-12"))
        // Each weak password lacks exactly one class: Secret12 a special sign, SECRET-12 a
        // lowercase letter, secret-12 an uppercase letter, Secret-ab a digit. The empty string is
        // refused as well.
        for (weak in listOf("", "Secret12", "SECRET-12", "secret-12", "Secret-ab")) assertFalse(weak, PasswordValidator.isValidPassword(weak))
        assertTrue(PasswordValidator.isValidPhone("91234567"))
        assertFalse(PasswordValidator.isValidPhone("91a34567"))
    }

    @Test
    fun countryListLoadsFromTheAssetAndGivesTheDefaultCode() {
        val countries = Country.Companion.loadCountries(activity)
        // The asset is expected to hold seven countries with Singapore first, and a new
        // RegistrationDialog starts on +65.
        assertEquals(7, countries.size)
        assertEquals("Singapore", countries[0].name)
        assertEquals("+65", RegistrationDialog(activity, details).countryCodeButton.text.toString())
    }
}
