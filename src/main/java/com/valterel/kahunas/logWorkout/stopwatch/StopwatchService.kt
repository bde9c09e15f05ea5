/*
 * Keeps a workout stopwatch and a rest countdown running as a foreground service, showing both in
 * one ongoing notification. Each command arrives as an intent action in onStartCommand and changes
 * the timer fields. The tick runnable is then restarted, and it refreshes the notification once a
 * second while either timer runs. Each timer is stored as a start or end instant on the
 * SystemClock.elapsedRealtime clock while it runs, and as a plain millisecond amount while it is
 * paused.
 */
package com.valterel.kahunas.logWorkout.stopwatch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.valterel.kahunas.R

/** Runs the workout stopwatch and the rest countdown in the foreground, shown in its notification. */
class StopwatchService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the stopwatch runs; stopwatchElapsed holds the time counted before the
     * last pause.
     */
    private var stopwatchStartedAt: Long? = null
    private var stopwatchElapsed = 0L
    /**
     * Non-null only while the countdown runs; countdownRemaining holds the time left while it is
     * paused.
     */
    private var countdownEndsAt: Long? = null
    private var countdownRemaining = 0L
    private val tick = object : Runnable {
        override fun run() {
            // A countdown that has reached zero is cleared, so the loop can end once the stopwatch
            // is idle too.
            if (countdownEndsAt != null && remainingMillis() == 0L) {
                countdownEndsAt = null
                countdownRemaining = 0L
            }
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
            // The next tick is scheduled only while a timer runs; after that, the last
            // notification stays as it is.
            if (stopwatchStartedAt != null || countdownEndsAt != null) handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.workout_timer), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command re-posts the foreground notification before it acts.
        startForeground(NOTIFICATION_ID, notification())
        // Read once, so every change in one command uses the same instant.
        val now = SystemClock.elapsedRealtime()
        when (intent?.action) {
            "com.valterel.kahunas.timer.action.start" -> { stopwatchElapsed = 0L; stopwatchStartedAt = now }
            "com.valterel.kahunas.timer.action.pause" -> { stopwatchElapsed = elapsedMillis(); stopwatchStartedAt = null }
            "com.valterel.kahunas.timer.action.resume" -> if (stopwatchStartedAt == null) stopwatchStartedAt = now
            "com.valterel.kahunas.timer.action.stop.timer.only" -> { stopwatchElapsed = 0L; stopwatchStartedAt = null }
            "com.valterel.kahunas.timer.action.reset" -> {
                stopwatchElapsed = 0L; stopwatchStartedAt = null; countdownRemaining = 0L; countdownEndsAt = null
            }
            "com.valterel.kahunas.countdown.timer.action.start" -> {
                // The rest period is seconds, or minutes and seconds as "m:ss".
                val period = intent.getStringExtra("com.valterel.kahunas.workout.log.rest.timer.coach.extra.service")
                    ?.split(":")?.fold(0L) { total, part -> total * 60 + (part.trim().toLongOrNull() ?: 0L) } ?: 0L
                // The text is folded as base-60 digits. For example, "1:30" gives (0×60+1)×60+30 =
                // 90 s, which is 90000 ms, and "45" gives 45 s. An unreadable part counts as 0,
                // and a missing extra gives 0, which the first tick clears at once.
                countdownRemaining = period * 1000
                countdownEndsAt = now + countdownRemaining
            }
            "com.valterel.kahunas.countdown.timer.action.pause" -> { countdownRemaining = remainingMillis(); countdownEndsAt = null }
            "com.valterel.kahunas.countdown.timer.action.resume" ->
                if (countdownEndsAt == null && countdownRemaining > 0) countdownEndsAt = now + countdownRemaining
            "com.valterel.kahunas.countdown.timer.action.stop" -> { countdownRemaining = 0L; countdownEndsAt = null }
            "com.valterel.kahunas.timer.action.stop" -> {
                // The pending tick is removed before the service stops, so no notification is
                // posted after it is gone.
                handler.removeCallbacks(tick)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Removing before running keeps a single tick chain, even when commands arrive in quick
        // succession.
        handler.removeCallbacks(tick)
        tick.run()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    /**
     * Worked example: start at 0 s, pause at 30 s (30000 ms kept), and resume at 100 s. At 110 s
     * this gives 30000 + 10000 = 40000 ms.
     */
    fun elapsedMillis(): Long = stopwatchElapsed + (stopwatchStartedAt?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

    /**
     * Clamped at zero, so a countdown past its end reads 0 rather than a negative value.
     */
    fun remainingMillis(): Long = countdownEndsAt?.let { maxOf(0L, it - SystemClock.elapsedRealtime()) } ?: countdownRemaining

    private fun notification(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.logo)
        .setContentTitle(getString(R.string.workout_timer))
        .setContentText(getString(R.string.workout_timer_text, clock(elapsedMillis()), clock(remainingMillis())))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()

    /**
     * Rounds down to whole seconds and never rolls over into hours: 90500 ms gives "01:30", and
     * 3725 s gives "62:05".
     */
    private fun clock(millis: Long): String = (millis / 1000).let { "%02d:%02d".format(it / 60, it % 60) }

    companion object {
        private const val CHANNEL_ID = "stopwatch"
        private const val NOTIFICATION_ID = 1
    }
}
