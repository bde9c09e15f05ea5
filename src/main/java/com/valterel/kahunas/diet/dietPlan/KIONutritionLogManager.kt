/*
 * Keeps the nutrition log for one selected date in step with a diet plan, a local string store and
 * a remote API. reloadData fetches the logged day for the selected date and may save it locally.
 * refreshData then rebuilds currentLogDay from the local copy, the current plan day or an empty
 * day, and asks the diet plan screen to redraw. Edits such as meal swaps, day changes and copied
 * foods go through sendDayData, which saves locally first, posts to the API and reloads after a
 * response. All state lives on the single shared instance, so every caller sees the same log.
 */
package com.valterel.kahunas.diet.dietPlan

import android.util.Log
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIODietDay
import com.valterel.kahunas.supportingFiles.model.KIODietFood
import com.valterel.kahunas.supportingFiles.model.KIODietMeal
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIODietPlanType
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogDay
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogMeal
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class KIONutritionLogManager {

    /**
     * Every storage key and API call reads this date through selectedDateStr.
     */
    var selectedDate = Date()

    /**
     * The pattern gives a four-digit year, two-digit month and two-digit day joined by dashes; the
     * string is part of the local key, so changing it would hide days saved before.
     */
    fun selectedDateStr(): String = SimpleDateFormat("yyyy-MM-dd").format(selectedDate)

    var currentDietPlan: KIODietPlan? = null

    /**
     * currentDay is the plan day in use, and currentLogDay is the log for selectedDate, whose data
     * holds a plan day.
     */
    var currentDay: KIODietDay? = null
    var currentLogDay: KIONutritionLogDay? = null
    /**
     * The full key is this prefix, then the date, then the user uuid, or just prefix and date when
     * there is no current user.
     */
    private val localKey = "NutritionLogDay_"

    // ----------------------------------------------
    // Methods
    // ----------------------------------------------

    fun initialize(dietPlan: KIODietPlan?) {
        // Only resets state and loads nothing, so a caller must follow with setDate or reloadData.
        currentDietPlan = dietPlan
        selectedDate = Date()
    }

    fun setDate(date: Date) {
        selectedDate = date

        reloadData()
    }

    fun reloadData() {
        loadLoggedData(selectedDateStr()) {
            refreshData()
        }
    }

    fun refreshData() {

        // The locally saved day wins, then a new day wrapping currentDay, then an empty day, so
        // currentLogDay is never null afterwards.
        currentLogDay = getSavedDay(selectedDateStr()) ?: getDayFromPlan() ?: KIONutritionLogDay()

        // The date is stamped so a later saveData stores and sends under this date, even for a day
        // built from the plan.
        currentLogDay?.date = selectedDateStr()

        // Missing totals count as zero calories
        if((currentLogDay?.totals?.calories ?: 0f) == 0f)
            // A saved day with zero calories takes currentDay's selectedTotals; with no currentDay
            // the totals become null.
            currentLogDay?.totals = currentDay?.selectedTotals

        DietPlanFragment.instance?.refreshNutritionLog()
    }

    fun loadLoggedData(date: String, completion: (str: String) -> Unit) {

        ApiClient.viewNutrition(date, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {

                response?.let {

                    try {
                        if (it.status == 1 && it.data != null) {
                            val dataJson = it.data
                            if (dataJson?.isJsonArray == true) {

                                val responseArray = Gson().fromJson(dataJson.asJsonArray, Array<KIONutritionLogDay>::class.java)
                                // Only the first element is used, and an empty array gives a null
                                // apiDay.
                                val apiDay: KIONutritionLogDay? = responseArray.firstOrNull()
                                var localDay: KIONutritionLogDay? = getSavedDay(date)

                                // Store the API day when either day is missing
                                if (localDay == null || apiDay == null) {
                                    // If both a local and an API day exist, the local one is kept
                                    // untouched; if only the local one exists, localDay becomes
                                    // null and nothing is written.
                                    localDay = apiDay
                                    // The stored day's plan data is replaced by currentDay rather
                                    // than kept from the API.
                                    localDay?.data = getDayFromPlan()?.data

                                    localDay?.let { day ->
                                        saveDay(day, date)
                                    }

                                }

                                currentLogDay = getSavedDay(date) ?: KIONutritionLogDay()
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                // Completion runs for every answer and for failures, so the selected date is
                // always shown, from what is saved or from the plan when no log came back.
                completion(date)
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                completion(date)
            }
        })
    }

    fun loadDietPlan(completion: () -> Unit) {
        // With days already loaded there is no network call and completion runs at once, before
        // this method returns.
        if (currentDietPlan?.diet_days?.isNotEmpty() == true) {
            completion()
        }
        else {
            val planId = currentDietPlan?.planId
            if (planId == null) {
                completion()
                return
            }
            ApiClient.getDietPlanView(planId, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    response?.let {
                        try {
                            if (it.status == 1 && it.data != null) {
                                val dataJson = it.data
                                if (dataJson?.isJsonArray == true) {

                                    currentDietPlan?.settings = it.settings
                                    currentDietPlan?.diet_days = ArrayList(Gson().fromJson(dataJson.asJsonArray, Array<KIODietDay>::class.java).toList())
                                    // An existing plan type is kept; only an unset type is taken
                                    // from the first day.
                                    currentDietPlan?.type = currentDietPlan?.type ?: currentDietPlan?.diet_days?.firstOrNull()?.type
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    // Runs even when parsing failed, so currentDay is still picked from whatever
                    // days the plan holds.
                    setCurrentPlanDay()
                    completion()
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    completion()
                }
            })
        }
    }

    fun saveData() {
        currentLogDay?.let { currentLog ->
            sendDayData(currentLog, currentLog.date ?: selectedDateStr())
        }
    }

    private fun sendDayData(day: KIONutritionLogDay, date: String) {
        // Save the day
        saveDay(day, date)

        // Send the day data to the API
        ApiClient.logNutrition(day, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {

                try {
                    // Non-numeric data throws and is caught, leaving the id unchanged; the id goes
                    // to currentLogDay even when a different day was sent.
                    response?.data?.asInt?.let { id ->
                        currentLogDay?.id = id.toString()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // The day was saved locally before the request, so the reload keeps that local
                // copy instead of the API one.
                reloadData()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {

                // On failure the edit is only logged, but the local copy written earlier stays on
                // the device.
                Log.e("API", message ?: "")
            }
        })
    }

    fun saveDay(day: KIONutritionLogDay, date: String) {
        // Create a data model of the NutritionLogDay
        val modelJson = Gson().toJson(day)
        val clientId = DataManager.shared.currentUser?.uuid

        // Save the log day to local Storage
        DataManager.shared.saveString(modelJson, "$localKey$date${clientId ?: ""}")
    }

    fun getSavedDay(date: String): KIONutritionLogDay? {

        val clientId = DataManager.shared.currentUser?.uuid

        DataManager.shared.getSavedString("$localKey$date${clientId ?: ""}")?.also { savedString ->
            try {
                // Unparseable JSON returns null, so callers fall back to the plan day.
                return Gson().fromJson(savedString, KIONutritionLogDay::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
        } ?: run {
            return null
        }
    }

    fun setCurrentPlanDay() {
        // Getting the current plan day, using the plan day number on the nutrition log
        currentDay = currentDietPlan?.diet_days?.find { it.diet_plan_day == currentLogDay?.dietPlanDay } ?: currentDay ?: currentDietPlan?.diet_days?.firstOrNull()
    }

    fun getDayFromPlan(): KIONutritionLogDay? {
        currentDay?.let { day ->
            val logDay = KIONutritionLogDay()
            // Only the plan data is set; meals, totals and date keep the defaults of a new log
            // day.
            logDay.data = day

            return logDay
        }
        return null
    }

    fun canDeleteMeal(position: Int): Boolean {
        // TotalForDay plans allow deleting any meal; otherwise positions below the plan's meal
        // count are protected, so with three meals positions 0 to 2 return false and 3 returns
        // true.
        if (currentDay?.type == KIODietPlanType.TotalForDay.value) {
            return true
        } else {
            val count = currentDay?.selected_meals?.size ?: currentDay?.meals_list?.size ?: 0
            return position >= count
        }
    }

    fun currentDayChanged(position: Int) {
        // Changing the current day
        currentDietPlan?.diet_days?.get(position)?.let {
            currentDayChanged(it)
        }
    }

    private fun currentDayChanged(planDay: KIODietDay) {

        currentDay = planDay
        // Both objects now point at the same plan day, and saveData stores and sends the switch.
        currentLogDay?.data = planDay

        saveData()
    }

    fun altMealSelected(meal: KIODietMeal, position: Int) {
        // Replaces the meal at an existing index, and totals are recomputed before saving so the
        // stored day matches its meals.
        currentLogDay?.meals?.set(position,  KIONutritionLogMeal.initFromMeal(meal))
        currentLogDay?.calculateTotals()

        saveData()
    }

    fun copyMeal(foods: ArrayList<KIODietFood>?, toDay: KIONutritionLogDay?, position: Int) {
        toDay?.let {
            if (!foods.isNullOrEmpty()) {
                // With two meals, position 1 adds the foods to the second meal, while position 2
                // appends a new meal and adds them there.
                if (it.meals?.size ?: 0 > position) {
                    it.meals?.get(position)?.addFoods(foods, false)
                } else {
                    it.addMeal()
                    it.meals?.lastOrNull()?.addFoods(foods, false)
                }

                val date = it.date
                // A target day with its own date is sent under that date, which may not be the
                // selected one; without a date, saveData sends currentLogDay instead.
                if (!date.isNullOrEmpty()) {
                    sendDayData(it, date)
                } else {
                    saveData()
                }
            }
        }
    }

    companion object {
        /**
         * Created on first access and shared by all callers.
         */
        val shared: KIONutritionLogManager by lazy { KIONutritionLogManager() }
    }
}
