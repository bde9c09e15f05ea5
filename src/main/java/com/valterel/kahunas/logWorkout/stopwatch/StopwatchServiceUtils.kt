/*
 * Sends stopwatch and rest-countdown commands to StopwatchService as foreground-service start
 * requests, each named by an action string set on one shared Intent. Every command method first
 * checks LogWorkoutFragment.isEditMode() and sends nothing while it returns true. Exceptions
 * thrown while sending are printed and swallowed, so callers never see a failure. Because the
 * Intent is reused, each call overwrites its action, and the rest-period extra put by
 * startCountdownTimerService stays on it for all later commands. The two stop methods post a copy
 * of the Intent to the main looper instead of starting the service at once.
 */
package com.valterel.kahunas.logWorkout.stopwatch

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.valterel.kahunas.logWorkout.LogWorkoutFragment

class StopwatchServiceUtils(val context: Context) {
    /**
     * One Intent per instance is mutated by every command, so the last action set wins and extras
     * added earlier are still attached when other commands are sent.
     */
    private val stopwatchServiceIntent = Intent(context, StopwatchService::class.java)

    fun resetAll() {
        try {
            // While edit mode is on, the call does nothing, so the service receives no command and
            // its timer state is left as it was.
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.reset"
                // ContextCompat calls startForegroundService on API 26 and later and plain
                // startService on older versions, so one call covers both.
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            // Only logged; the caller cannot tell whether the command was delivered.
            ex.printStackTrace()
        }
    }

    //Stopwatch commands
    fun startTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.start"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun pauseTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.pause"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun resumeTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.resume"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stopTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.stop"
                // The start is deferred to the main thread, so exceptions it throws there are not
                // caught by this try. It sends a copy, so a command sent meanwhile can't change its action.
                val stopIntent = Intent(stopwatchServiceIntent)
                Handler(Looper.getMainLooper()).post {
                    ContextCompat.startForegroundService(context, stopIntent)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stopTimerOnlyService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.timer.action.stop.timer.only"
                // This uses the same copy-then-post pattern as stopTimerService. The deferred
                // start keeps the stop-timer-only action even if another command overwrites the
                // shared Intent before the posted block runs.
                val stopIntent = Intent(stopwatchServiceIntent)
                Handler(Looper.getMainLooper()).post {
                    ContextCompat.startForegroundService(context, stopIntent)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //Rest timer commands
    fun startCountdownTimerService(restPeriod: String? = null) {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.countdown.timer.action.start"
                // A null restPeriod is still stored under this key, replacing any period stored by
                // an earlier call. Pause, resume and stop then carry whichever value was stored
                // last.
                stopwatchServiceIntent.putExtra("com.valterel.kahunas.workout.log.rest.timer.coach.extra.service", restPeriod)
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun pauseCountdownTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.countdown.timer.action.pause"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun resumeCountdownTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.countdown.timer.action.resume"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun stopCountdownTimerService() {
        try {
            if (!LogWorkoutFragment.isEditMode()) {
                stopwatchServiceIntent.action = "com.valterel.kahunas.countdown.timer.action.stop"
                ContextCompat.startForegroundService(context, stopwatchServiceIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
