/*
 * Adapts a diet plan record to the KIOPlan contract by deriving the plan id, attached document,
 * day count and day titles from its own nullable fields. It also sets the visibility of five macro
 * views from the settings list, but only when the user held by DataManager.shared is a client.
 */
package com.valterel.kahunas.supportingFiles.model

import android.view.View
import com.valterel.kahunas.supportingFiles.DataManager

data class KIODietPlan(
    var id : String? = null,
    var dietplan_id : String? = null,
    override var uuid: String? = null,
    override var title : String? = null,
    override var status : String? = null,
    var document_attached : String? = null,
    override var created_on : String? = null,
    override var updated_on : String? = null,
    var notes : String? = null,
    override var type : String? = null,
    var diet_days : ArrayList<KIODietDay>? = null,
    var multiplier : Int = 1,
    override var attachments : ArrayList<String>? = null,
    var settings : ArrayList<String>? = null
) : KIOPlan() {

    /**
     * Uses dietplan_id and falls back to id only when it is null.
     */
    override val planId: String?
        get() = dietplan_id ?: id

    override val docAttached: String?
        get() = document_attached

    override fun getNumberOfDays(): Int {
        // A null day list counts as zero days.
        return diet_days?.size ?: 0
    }

    override fun getDayTitle(index: Int): String? {
        // Gives null when the list is null or index is at or past its size, e.g. with 3 days index
        // 3 gives null.
        return if ((diet_days?.size ?: 0) > index)  diet_days?.get(index)?.diet_plan_day else null
    }

    // For clients, only the macro views enabled in the plan settings are shown; without settings all are shown.
    fun updateMacrosVisibility(
                               summaryView: View?,
                               caloriesView: View?,
                               proteinsView: View?,
                               fatsView: View?,
                               carbsView: View?
    ) {

        // For non-clients, or a null current user, every view keeps its current visibility.
        if(DataManager.shared.currentUser?.isClient == true)
        {
            // Entries match by exact string equality, e.g. ["calories","fats"] shows the calories
            // and fats views and hides summary, protein and carbs.
            settings?.let { settings ->
                val summary = settings.contains("summary")
                val eat_calories = settings.contains("calories")
                val eat_protein = settings.contains("protein")
                val eat_carbs = settings.contains("carbs")
                val eat_fats = settings.contains("fats")
                summaryView?.visibility = if (summary) View.VISIBLE else View.GONE
                caloriesView?.visibility = if (eat_calories) View.VISIBLE else View.GONE
                proteinsView?.visibility = if (eat_protein) View.VISIBLE else View.GONE
                carbsView?.visibility = if (eat_carbs) View.VISIBLE else View.GONE
                fatsView?.visibility = if (eat_fats) View.VISIBLE else View.GONE

            }?:run{
                // Only a null list reaches here; an empty list takes the branch above and hides
                // all five views.
                summaryView?.visibility = View.VISIBLE
                caloriesView?.visibility = View.VISIBLE
                proteinsView?.visibility = View.VISIBLE
                fatsView?.visibility = View.VISIBLE
                carbsView?.visibility = View.VISIBLE
            }
        }
    }

}
