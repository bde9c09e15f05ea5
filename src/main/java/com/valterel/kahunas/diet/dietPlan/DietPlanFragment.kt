/*
 * Shows the client's diet plan and the nutrition log for the selected date, and sends taps on
 * meals on to the food, shopping list and workout screens. All state lives in the shared
 * KIONutritionLogManager. This fragment reads that state and passes user actions to it through
 * setDate, currentDayChanged, altMealSelected and copyMeal. The plan comes from ApiClient the
 * first time only, while the manager has none. Later view creations save the log day and redraw it
 * instead. refreshNutritionLog rebuilds every meal row from scratch on each call.
 */
package com.valterel.kahunas.diet.dietPlan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogDay
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** The client's diet plan and the nutrition log of the selected date. */
class DietPlanFragment : Fragment() {

    /**
     * A getter rather than a stored value, so every use reads the manager's current shared
     * instance.
     */
    private val manager get() = KIONutritionLogManager.shared

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_diet_plan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered as soon as the view exists, and cleared in onDestroyView only while it still
        // points at this fragment, so code outside the fragment can reach refreshNutritionLog of
        // the live view.
        instance = this
        view.findViewById<Button>(R.id.previous_date_button).setOnClickListener { manager.setDate(dayAfter(-1)) }
        view.findViewById<Button>(R.id.next_date_button).setOnClickListener { manager.setDate(dayAfter(1)) }
        view.findViewById<Button>(R.id.plan_day_button).setOnClickListener { choosePlanDay() }
        view.findViewById<Button>(R.id.shopping_list_button).setOnClickListener { navigate(R.id.shoppingListFragment, null) }
        view.findViewById<Button>(R.id.workout_button).setOnClickListener { navigate(R.id.logWorkoutFragment, null) }

        // A plan already held by the manager means it was loaded earlier in this run, so no
        // network call is made again.
        if (manager.currentDietPlan == null) {
            loadPlan()
        } else {
            // Back from the food screens: keep what they changed in the log.
            manager.currentLogDay?.calculateTotals()
            manager.saveData()
            refreshNutritionLog()
        }
    }

    override fun onDestroyView() {
        // The check keeps a newer fragment's registration in place when an older fragment's view
        // is destroyed after the newer one registered.
        if (instance == this) instance = null
        super.onDestroyView()
    }

    private fun loadPlan() {
        ApiClient.getDietPlans(object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // A plan is accepted only when status is 1 and data is a non-empty JSON array, and
                // only its first element is used. A null response, a null data field, another
                // status or an empty array all give null here.
                val plan = response?.data?.takeIf { response.status == 1 && it.isJsonArray }?.asJsonArray?.firstOrNull()
                if (plan == null) {
                    // The server's message is shown when it sends one; with no response or no
                    // message the text is "No diet plan".
                    activity?.let { Extensions.showFailureMessage(it, response?.message ?: "No diet plan") }
                    return
                }
                // The manager gets the parsed plan before loadDietPlan runs, and reloadData runs
                // only from the callback passed to loadDietPlan, after it finishes.
                manager.initialize(Gson().fromJson(plan, KIODietPlan::class.java))
                manager.loadDietPlan { manager.reloadData() }
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                activity?.let { Extensions.showFailureMessage(it, message) }
            }
        })
    }

    /**
     * Steps from the manager's selected date rather than today, and Calendar carries across month
     * and year ends: from the 31st of January, +1 gives the 1st of February.
     */
    private fun dayAfter(days: Int): Date =
        Calendar.getInstance().apply { time = manager.selectedDate; add(Calendar.DAY_OF_MONTH, days) }.time

    private fun navigate(destination: Int, bundle: Bundle?) {
        // Navigation goes through the activity's NavHostFragment, and does nothing when the
        // fragment has no activity or no host is found.
        with(Extensions) { activity?.let { topNavController(it) }?.navigateTo(destination, bundle) }
    }

    private fun choosePlanDay() {
        // With no plan, or a plan without diet_days, the tap does nothing.
        val days = manager.currentDietPlan?.diet_days ?: return
        // The dialog lists the plan days in order, with a blank entry for a day without a name.
        // The tapped index goes straight to currentDayChanged.
        AlertDialog.Builder(requireContext())
            .setItems(days.map { it.diet_plan_day ?: "" }.toTypedArray()) { _, which -> manager.currentDayChanged(which) }
            .show()
    }

    /** Shows the current log day: its date, plan day, meals with their foods, and totals. */
    fun refreshNutritionLog() {
        // Does nothing once the view is gone, so calls made after the view is destroyed are
        // ignored.
        val view = view ?: return
        val logDay = manager.currentLogDay
        view.findViewById<TextView>(R.id.date_text_view).text = manager.selectedDateStr()
        // Takes the log day's own plan day first, then the manager's current plan day, and falls
        // back to the "choose" text when neither is set.
        view.findViewById<TextView>(R.id.plan_day_button).text =
            logDay?.dietPlanDay ?: manager.currentDay?.diet_plan_day ?: getString(R.string.choose_plan_day)

        val container = view.findViewById<LinearLayout>(R.id.meals_container)
        // Clears the old rows first, so a repeated refresh doesn't add a second copy of each meal.
        container.removeAllViews()
        logDay?.meals?.forEachIndexed { position, meal ->
            val row = layoutInflater.inflate(R.layout.item_log_meal, container, false)
            row.findViewById<TextView>(R.id.meal_title).text = meal.title
            // Each food is one line. For example, a name of Oats, an amount of 50, a unit of g and
            // 190 calories give "Oats 50g 190kcal". A missing amount or unit is left out, and
            // missing calories show as 0.
            row.findViewById<TextView>(R.id.meal_foods).text = meal.foods?.joinToString("\n") {
                "${it.name} ${it.selectedAmount() ?: ""}${it.defaultServingUnit() ?: ""} ${it.calories ?: 0}kcal"
            }
            row.findViewById<Button>(R.id.add_food_button).setOnClickListener {
                // The meal's index travels under "selectedMealPosition", the key
                // SearchFoodFragment reads, so added food lands in this meal.
                navigate(R.id.searchFoodFragment, Bundle().apply { putInt("selectedMealPosition", position) })
            }
            // Options are the plan meal at the same index, followed by its alternatives. For
            // example, one meal with two alternatives gives three options, and index 0 is the
            // plan's own meal. When the plan has no meal at this index, the list is null.
            val alternatives = manager.currentDay?.meals_list?.getOrNull(position)?.let { listOf(it) + (it.alternatives ?: listOf()) }
            row.findViewById<Button>(R.id.alternative_meal_button).apply {
                // Shown only when there is something to switch to. A plan meal with no
                // alternatives gives a single option, so the button is hidden.
                visibility = if ((alternatives?.size ?: 0) > 1) View.VISIBLE else View.GONE
                setOnClickListener {
                    AlertDialog.Builder(requireContext())
                        .setItems(alternatives!!.map { it.meal_title ?: "" }.toTypedArray()) { _, which ->
                            manager.altMealSelected(alternatives[which], position)
                        }.show()
                }
            }
            row.findViewById<Button>(R.id.copy_meal_button).setOnClickListener {
                // Copies this meal's foods into the same position of the day after the selected
                // date. That day's log is its saved log if there is one, or a new one started by
                // logDayOf.
                manager.copyMeal(meal.foods, logDayOf(dayAfter(1)), position)
            }
            row.findViewById<Button>(R.id.delete_meal_button).apply {
                visibility = if (manager.canDeleteMeal(position)) View.VISIBLE else View.GONE
                setOnClickListener {
                    // Removes the meal from the log day, then recomputes the totals before saving,
                    // so the saved totals match the remaining meals.
                    logDay.meals?.removeAt(position)
                    logDay.calculateTotals()
                    manager.saveData()
                }
            }
            container.addView(row)
        }

        val totals = logDay?.totals
        // Each total is a format argument of its string resource; with no log day, all four show
        // 0.
        view.findViewById<TextView>(R.id.total_calories_text).text = getString(R.string.total_calories, totals?.calories ?: 0f)
        view.findViewById<TextView>(R.id.total_protein_text).text = getString(R.string.total_protein, totals?.protein ?: 0f)
        view.findViewById<TextView>(R.id.total_carbs_text).text = getString(R.string.total_carbs, totals?.carbohydrate ?: 0f)
        view.findViewById<TextView>(R.id.total_fat_text).text = getString(R.string.total_fat, totals?.fat ?: 0f)
        manager.currentDietPlan?.updateMacrosVisibility(
            null,
            view.findViewById(R.id.total_calories_text),
            view.findViewById(R.id.total_protein_text),
            view.findViewById(R.id.total_fat_text),
            view.findViewById(R.id.total_carbs_text)
        )
    }

    /** The log of another date, as saved, or started from the current plan day. */
    private fun logDayOf(date: Date): KIONutritionLogDay {
        // The yyyy-MM-dd text is both the key looked up in the saved log days and the date given
        // to a new day.
        val dateStr = SimpleDateFormat("yyyy-MM-dd").format(date)
        // A new day takes the manager's current plan day as its data, not a plan day chosen for
        // that date.
        return manager.getSavedDay(dateStr) ?: KIONutritionLogDay(date = dateStr).apply { data = manager.currentDay }
    }

    companion object {
        var instance: DietPlanFragment? = null
    }
}
