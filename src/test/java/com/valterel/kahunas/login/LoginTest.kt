/*
 * Exercises LoginActivity: a known user's sign-in and how the next launch prefills it, the
 * server's refusal message, and the order of local checks before any request. It also covers dev
 * mode's sign-in by uuid with a chosen user type and server, and the reset-password and terms
 * links. launch builds a fresh activity each time, while DataManager.shared and ApiClient.server
 * carry state across launches within a test.
 */
package com.valterel.kahunas.login

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.valterel.kahunas.AppTest
import com.valterel.kahunas.R
import com.valterel.kahunas.home.HomeActivity
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * read and clicked.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun knownUserReachesHomeAndIsRemembered() {
        val home = signIn()
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("c-1001", DataManager.shared.currentUser?.uuid)

        // A new LoginActivity shows the email and the ticked terms box from the earlier sign-in.
        val again = launch()
        assertEquals("client@samplecoach.example", again.findViewById<EditText>(R.id.email_text_field).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.terms_checkbox).isChecked)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = launch()
        login.type(R.id.email_text_field, "client@samplecoach.example")
        login.type(R.id.password_edit_text, "wrong")
        login.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        login.findViewById<View>(R.id.login_button).performClick()
        waitUntil("the message") { latestDialog() != null }

        // The dialog shows the failed response's message, the same text BackendStub.login returns
        // when no user matches. No activity starts and no current user is set.
        assertEquals("The email or password is incorrect", dialogText())
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(login.findViewById<View>(R.id.login_button).isEnabled)
        assertNull(DataManager.shared.currentUser)
    }

    @Test
    fun missingInputsAndUntickedTermsSendNothing() {
        val login = launch()
        val required = login.getString(R.string.field_is_required)
        login.findViewById<View>(R.id.login_button).performClick()
        // Checks run one at a time: an empty email is flagged first, then an empty password. Only
        // with both filled does the unticked terms box raise its dialog.
        assertEquals(required, login.findViewById<EditText>(R.id.email_text_field).error)

        login.type(R.id.email_text_field, "client@samplecoach.example")
        login.findViewById<View>(R.id.login_button).performClick()
        assertEquals(required, login.findViewById<EditText>(R.id.password_edit_text).error)

        login.type(R.id.password_edit_text, "client-pass")
        login.findViewById<View>(R.id.login_button).performClick()
        assertTrue(dialogText()!!.contains("End-User License Agreement"))
        // No request went out: loading never started.
        assertTrue(login.findViewById<View>(R.id.login_button).isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_view).visibility)
    }

    @Test
    fun devModeSignsInByUuidAsTheChosenUserTypeAndServer() {
        DataManager.shared.saveString("true", "devMode")
        val login = launch()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.dev_mode_options).visibility)
        assertEquals("v1.16.3", login.findViewById<TextView>(R.id.version_text_view).text.toString())
        login.type(R.id.email_text_field, "k-2001")
        login.findViewById<View>(R.id.login_user_server_staging).performClick()
        login.findViewById<View>(R.id.login_button).performClick()
        // The first attempt, made before a user type is chosen, ends in a dialog. BackendStub
        // likewise accepts a uuid only together with the matching user_type.
        waitUntil("the refusal") { latestDialog() != null }
        confirm()

        login.findViewById<View>(R.id.login_user_type_coach).performClick()
        login.findViewById<View>(R.id.login_button).performClick()
        waitUntil("home") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("k-2001", DataManager.shared.currentUser?.uuid)
        assertEquals(ApiClient.BaseUrl.Staging, ApiClient.server)
        assertEquals("k-2001", launch().findViewById<EditText>(R.id.email_text_field).text.toString())
        // ApiClient.server stays Staging after this sign-in, so it is set back to Release for the
        // tests that follow.
        ApiClient.server = ApiClient.BaseUrl.Release
    }

    @Test
    fun resetPasswordAndTermsOpenTheirPages() {
        val login = launch()
        login.findViewById<TextView>(R.id.reset_password_button).performClick()
        val reset = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reset.action)
        // Only the path ends are checked, so the links' host is not part of this test.
        assertTrue(reset.data.toString().endsWith("/forgotpassword"))

        login.findViewById<TextView>(R.id.terms_button).performClick()
        val terms = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertTrue(terms.data.toString().endsWith("/terms"))
    }
}
