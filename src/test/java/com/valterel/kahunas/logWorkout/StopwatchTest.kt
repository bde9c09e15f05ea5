/*
 * Drives the workout log's stopwatch and rest countdown controls and checks the StopwatchService
 * they command. Each press clicks a control, runs the main looper and takes the service intent the
 * click started. It delivers that intent to one service instance kept across presses, so the test
 * reads elapsed and remaining times from the same service. passSeconds then moves the paused main
 * looper's clock forward.
 */
package com.valterel.kahunas.logWorkout

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.valterel.kahunas.AppTest
import com.valterel.kahunas.R
import com.valterel.kahunas.home.HomeActivity
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchService
import com.valterel.kahunas.supportingFiles.Extensions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopwatchTest : AppTest() {

    private lateinit var home: HomeActivity
    /**
     * Built on the first press and reused afterwards, so every command in a test reaches one
     * StopwatchService; startId numbers those commands from 1.
     */
    private var service: ServiceController<StopwatchService>? = null
    private var startId = 0

    private fun open(arguments: Bundle?) {
        home = signIn()
        Extensions.topNavController(home)!!.navigate(R.id.logWorkoutFragment, arguments)
        waitUntil("the workout log") { home.screen() is LogWorkoutFragment }
    }

    /** Presses the control and hands the command it sent to the service, as Android does. */
    private fun press(id: Int): StopwatchService {
        home.screen().requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test if the click started no service.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService!!
        service = (service?.withIntent(intent) ?: Robolectric.buildService(StopwatchService::class.java, intent).create())
            .startCommand(0, ++startId)
        return service!!.get()
    }

    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun notificationText(): String {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "android.text" is the key behind Notification.EXTRA_TEXT; it is read from the last
        // notification the manager holds.
        return shadowOf(manager).allNotifications.last().extras.getCharSequence("android.text").toString()
    }

    @Test
    fun stopwatchStartsPausesResumesAndStops() {
        open(null)
        val stopwatch = press(R.id.start_button)
        passSeconds(5)
        assertEquals(5000, stopwatch.elapsedMillis())
        press(R.id.pause_button)
        passSeconds(3)
        // Three paused seconds add nothing, so 5000 stays; two more seconds after resuming give
        // 7000.
        assertEquals(5000, stopwatch.elapsedMillis())
        press(R.id.resume_button)
        passSeconds(2)
        assertEquals(7000, stopwatch.elapsedMillis())
        assertEquals("Stopwatch 00:07 · Rest 00:00", notificationText())
        press(R.id.stop_timer_only_button)
        assertEquals(0, stopwatch.elapsedMillis())

        press(R.id.stop_button)
        assertTrue(shadowOf(stopwatch).isStoppedBySelf)

        // A reset pressed right after a stop sends each command once.
        for (id in listOf(R.id.stop_button, R.id.reset_button)) home.screen().requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The two clicks are not idled in between, and the actions are compared as a set. So the
        // check is only that each command was sent, not the order they were sent in.
        assertEquals(setOf("stop", "reset"), List(2) { app.nextStartedService.action!!.substringAfterLast(".action.") }.toSet())
    }

    @Test
    fun restCountdownCountsDownAndEndsAtZero() {
        open(null)
        home.screen().requireView().findViewById<EditText>(R.id.rest_period_input).setText("0:30")
        val timer = press(R.id.rest_start_button)
        passSeconds(10)
        assertEquals(20000, timer.remainingMillis())
        press(R.id.rest_pause_button)
        passSeconds(5)
        assertEquals(20000, timer.remainingMillis())
        press(R.id.rest_resume_button)
        passSeconds(25)
        // Resuming with 20 s left and letting 25 s pass ends at 0, not -5000, because the
        // countdown stops at zero.
        assertEquals(0, timer.remainingMillis())
        // The stopwatch was never started in this test, so it also reads 00:00.
        assertEquals("Stopwatch 00:00 · Rest 00:00", notificationText())
        // Ended: resuming has nothing left to count.
        press(R.id.rest_resume_button)
        assertEquals(0, timer.remainingMillis())
    }

    @Test
    fun inEditModeNoCommandReachesTheService() {
        open(Bundle().apply { putBoolean("isEditMode", true) })
        assertTrue(LogWorkoutFragment.isEditMode())
        for (id in listOf(R.id.start_button, R.id.stop_button, R.id.reset_button, R.id.rest_start_button)) {
            home.screen().requireView().findViewById<View>(id).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Null means no service was started at all, not merely that these four commands were
        // absent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }
}
