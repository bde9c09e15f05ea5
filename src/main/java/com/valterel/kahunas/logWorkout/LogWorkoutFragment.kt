/*
 * Wires the workout log's stopwatch and rest timer buttons to StopwatchServiceUtils commands
 * through one map from button id to command. The edit mode flag lives in the companion, so other
 * code can read it with isEditMode() without a reference to the fragment. It is set from the
 * "isEditMode" argument in onCreate and cleared in onDestroy.
 */
package com.valterel.kahunas.logWorkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.logWorkout.stopwatch.StopwatchServiceUtils

/** The workout log's stopwatch and rest timer controls; "isEditMode" says a logged workout is being edited. */
class LogWorkoutFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // False when there are no arguments or the key is missing.
        editMode = arguments?.getBoolean("isEditMode", false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_log_workout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created for each new view, bound to the fragment's context.
        val stopwatch = StopwatchServiceUtils(requireContext())
        val controls = mapOf(
            R.id.start_button to stopwatch::startTimerService,
            R.id.pause_button to stopwatch::pauseTimerService,
            R.id.resume_button to stopwatch::resumeTimerService,
            R.id.stop_button to stopwatch::stopTimerService,
            R.id.stop_timer_only_button to stopwatch::stopTimerOnlyService,
            R.id.reset_button to stopwatch::resetAll,
            R.id.rest_start_button to {
                // The rest period goes as the text typed, unparsed; an empty field sends an empty
                // string.
                stopwatch.startCountdownTimerService(view.findViewById<EditText>(R.id.rest_period_input).text.toString())
            },
            R.id.rest_pause_button to stopwatch::pauseCountdownTimerService,
            R.id.rest_resume_button to stopwatch::resumeCountdownTimerService,
            R.id.rest_stop_button to stopwatch::stopCountdownTimerService
        )
        // Every control is wired the same way, so a new button needs only a new map entry.
        controls.forEach { (id, command) -> view.findViewById<Button>(id).setOnClickListener { command() } }
    }

    override fun onDestroy() {
        // The flag is shared by all instances, so isEditMode() stays false after this fragment is
        // destroyed until another instance sets it.
        editMode = false
        super.onDestroy()
    }

    companion object {
        /**
         * One value for the whole process, not one per fragment.
         */
        private var editMode = false

        fun isEditMode(): Boolean = editMode
    }
}
