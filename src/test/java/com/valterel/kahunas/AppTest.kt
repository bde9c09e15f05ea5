package com.valterel.kahunas

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import backend.BackendStub
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.home.HomeActivity
import com.valterel.kahunas.login.LoginActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs each test against a fresh backend stand-in that ApiClient is pointed at. */
abstract class AppTest {
    lateinit var backend: BackendStub

    @Before
    fun startBackend() {
        backend = BackendStub(0, "stubs/backend/data.json")
        System.setProperty("kahunas.api.url", backend.url())
        KIONutritionLogManager.shared.apply { currentDietPlan = null; currentDay = null; currentLogDay = null }
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Picks the item at the index in the list of the dialog on screen. */
    fun chooseItem(index: Int) {
        val list = (latestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the positive button of the dialog on screen. */
    fun confirm() {
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the screen at the middle of the view as a finger would, so whatever is drawn there gets the touch. */
    fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idle() // lays out what the last step changed, as the screen would show it
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Signs the client in from the launcher and opens the home screen it leads to, with the diet plan loaded. */
    fun signIn(): HomeActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.email_text_field, "client@samplecoach.example")
        login.type(R.id.password_edit_text, "client-pass")
        login.findViewById<TextView>(R.id.terms_checkbox).performClick()
        login.findViewById<TextView>(R.id.login_button).performClick()
        waitUntil("home") { shadowOf(login).peekNextStartedActivity() != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        waitUntil("the log") { KIONutritionLogManager.shared.currentLogDay?.date != null }
        return home
    }

    fun HomeActivity.screen(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first()
}
