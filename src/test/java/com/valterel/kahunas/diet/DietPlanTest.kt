/*
 * Drives the diet plan screen after signing in against the stub backend. It checks that today's
 * log shows the plan day's meals and totals, that changes reach the backend and come back, and
 * that only meals beyond the plan's can be deleted. Dates use the year-month-day form that the
 * stub keys logged days by.
 */
package com.valterel.kahunas.diet

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valterel.kahunas.AppTest
import com.valterel.kahunas.R
import com.valterel.kahunas.diet.dietPlan.DietPlanFragment
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.supportingFiles.model.KIODietPlanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DietPlanTest : AppTest() {

    private val manager = KIONutritionLogManager.shared
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

    private fun View.meals() = findViewById<LinearLayout>(R.id.meals_container)
    private fun View.mealText(index: Int) = meals().getChildAt(index).findViewById<TextView>(R.id.meal_foods).text.toString()
    /**
     * Each row in the meals container holds its own food text and its own buttons.
     */
    private fun View.mealButton(index: Int, id: Int) = meals().getChildAt(index).findViewById<Button>(id)

    @Test
    fun todaysLogShowsThePlanDaysMeals() {
        val view = (signIn().screen() as DietPlanFragment).requireView()
        assertEquals(today, view.findViewById<TextView>(R.id.date_text_view).text.toString())
        // The log is expected to open on the plan day titled Day 1, with its two meals.
        assertEquals("Day 1", view.findViewById<TextView>(R.id.plan_day_button).text.toString())
        assertEquals(2, view.meals().childCount)
        assertTrue(view.mealText(0).contains("Rolled oats"))
        assertTrue(view.mealText(1).contains("Chicken breast"))
        // 80 g oats (311.2), 120 g banana (106.8), 150 g chicken (247.5), 200 g rice (260)
        assertEquals("926 kcal", view.findViewById<TextView>(R.id.total_calories_text).text.toString())
        // The plan's settings show no fats to the client.
        assertEquals(View.GONE, view.findViewById<View>(R.id.total_fat_text).visibility)
    }

    @Test
    fun changesAreSavedSentAndComeBack() {
        val view = (signIn().screen() as DietPlanFragment).requireView()

        // Picking item 1 in the alternatives dialog replaces the first meal. The stub's stored day
        // for client c-1001 must then name the egg meal.
        view.mealButton(0, R.id.alternative_meal_button).performClick()
        chooseItem(1)
        waitUntil("the alternative shown") { view.mealText(0).contains("Boiled eggs") }
        assertTrue(backend.loggedDay("c-1001", today).toString().contains("Egg breakfast"))

        view.mealButton(1, R.id.copy_meal_button).performClick()
        // Copying the second meal is expected to send it to tomorrow's log, with its four foods.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
        waitUntil("the copy sent") { backend.loggedDay("c-1001", tomorrow) != null }
        assertEquals(4, backend.loggedDay("c-1001", tomorrow)!!.getAsJsonArray("meals")[1].asJsonObject
            .getAsJsonArray("foods").size())

        // Switching to the second plan day must reach the backend as dietPlanDay "Day 2".
        view.findViewById<View>(R.id.plan_day_button).performClick()
        chooseItem(1)
        waitUntil("the plan day sent") { backend.loggedDay("c-1001", today)?.get("dietPlanDay")?.asString == "Day 2" }

        // Going forward a day and back again reloads today, which must still show Day 2 and its
        // yogurt meal.
        view.findViewById<View>(R.id.next_date_button).performClick()
        waitUntil("tomorrow") { manager.currentLogDay?.date == tomorrow }
        view.findViewById<View>(R.id.previous_date_button).performClick()
        waitUntil("today again") { manager.currentLogDay?.date == today }
        assertEquals("Day 2", view.findViewById<TextView>(R.id.plan_day_button).text.toString())
        assertTrue(view.mealText(0).contains("Greek yogurt"))

        // With the server gone, the next date still shows, from what is saved.
        backend.stop()
        // With the stub stopped, moving forward must still reach tomorrow and show its date.
        view.findViewById<View>(R.id.next_date_button).performClick()
        waitUntil("tomorrow offline") { manager.currentLogDay?.date == tomorrow }
        assertEquals(tomorrow, view.findViewById<TextView>(R.id.date_text_view).text.toString())
    }

    @Test
    fun onlyExtraMealsCanBeDeleted() {
        val view = (signIn().screen() as DietPlanFragment).requireView()
        // The plan day's two meals cannot be deleted, but index 2 can, and the second row hides
        // its delete button.
        assertFalse(manager.canDeleteMeal(0))
        assertFalse(manager.canDeleteMeal(1))
        assertTrue(manager.canDeleteMeal(2))
        assertEquals(View.GONE, view.mealButton(1, R.id.delete_meal_button).visibility)

        // addMeal appends a third meal, and saveData brings it onto the screen.
        manager.currentLogDay!!.addMeal()
        manager.saveData()
        waitUntil("the extra meal") { view.meals().childCount == 3 }
        view.mealButton(2, R.id.delete_meal_button).performClick()
        waitUntil("the meal deleted") { view.meals().childCount == 2 }
        // After the extra meal is deleted, the saved day holds only the plan's two meals again.
        assertEquals(2, manager.getSavedDay(today)!!.meals!!.size)

        // A total-for-day plan day allows even the first meal to be deleted.
        manager.currentDay!!.type = KIODietPlanType.TotalForDay.value
        assertTrue(manager.canDeleteMeal(0))
    }
}
