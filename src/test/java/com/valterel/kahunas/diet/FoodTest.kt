/*
 * Walks the food screens after signing in. It covers searching and adding a food to a meal,
 * creating, editing and deleting a food, and flagging a food. It also covers word labels over
 * image buttons, leaving a screen while a request is held back, and refusing empty amounts. The
 * helpers act on whichever fragment the home screen currently shows. reach waits until the wanted
 * fragment type appears, so every step that navigates needs a reach before the new view is read.
 */
package com.valterel.kahunas.diet

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.valterel.kahunas.AppTest
import com.valterel.kahunas.R
import com.valterel.kahunas.diet.dietPlan.AddFoodFragment
import com.valterel.kahunas.diet.dietPlan.CreateFoodFragment
import com.valterel.kahunas.diet.dietPlan.DietPlanFragment
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.diet.dietPlan.SearchFoodFragment
import com.valterel.kahunas.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FoodTest : AppTest() {

    private lateinit var home: HomeActivity
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

    /**
     * The view is looked up afresh each time, because navigation replaces the fragment and its
     * view.
     */
    private fun view() = home.screen().requireView()
    private fun type(id: Int, text: String) = view().findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = view().findViewById<View>(id).performClick()
    /**
     * Inline and reified, so the fragment type can be checked at run time and its simple name can
     * label the wait.
     */
    private inline fun <reified T : Fragment> reach() = waitUntil(T::class.java.simpleName) { home.screen() is T }

    /** Opens the search of the diet plan's meal at the position. */
    private fun openSearch(meal: Int) {
        home = signIn()
        view().findViewById<android.widget.LinearLayout>(R.id.meals_container).getChildAt(meal)
            .findViewById<View>(R.id.add_food_button).performClick()
        reach<SearchFoodFragment>()
    }

    private fun results(query: String): List<String> {
        type(R.id.search_input, query)
        click(R.id.search_button)
        // The progress view going hidden marks the end of the search request.
        waitUntil("results") { view().findViewById<View>(R.id.progress_view).visibility == View.GONE }
        val list = view().findViewById<ListView>(R.id.results_list)
        // Each result is read through the item's toString, which the create test expects in the
        // form "Oat pancake (245kcal)".
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }
    }

    private fun openResult(query: String) {
        results(query)
        val list = view().findViewById<ListView>(R.id.results_list)
        // Only the first result is opened.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        reach<AddFoodFragment>()
    }

    @Test
    fun searchedFoodIsAddedToTheMealAtTheAmount() {
        openSearch(1)
        openResult("chicken")
        // The amount starts at 100. Typing 200 doubles the serving's macros, which is expected as
        // 330 kcal and 62 g of protein.
        assertEquals("100", view().findViewById<EditText>(R.id.amount_input_text).text.toString())
        type(R.id.amount_input_text, "200")
        assertEquals("330kcal", view().findViewById<TextView>(R.id.calories_value_text).text.toString())
        assertEquals("62g", view().findViewById<TextView>(R.id.protein_value_text).text.toString())
        click(R.id.add_button)

        reach<DietPlanFragment>()
        // The sent log is recognised by the text 330 appearing anywhere in it.
        waitUntil("the log sent") { backend.loggedDay("c-1001", today)?.toString()?.contains("330") == true }
        val lunch = KIONutritionLogManager.shared.currentLogDay!!.meals!![1].foods!!
        // The new food is appended after the lunch's two plan foods, with weight and protein
        // stored as the scaled text.
        assertEquals(listOf("Chicken breast", "White rice", "Chicken breast"), lunch.map { it.name })
        assertEquals("200", lunch[2].weight)
        assertEquals("62", lunch[2].protein)
    }

    @Test
    fun createdFoodIsFoundEditedAndDeleted() {
        openSearch(0)
        click(R.id.create_food_button)
        reach<CreateFoodFragment>()
        type(R.id.title_input_text, "Banana")
        type(R.id.amount_input_text, "1")
        click(R.id.add_button)
        // A name that the stub already has is refused with a dialog, and the create screen stays
        // open.
        waitUntil("refused") { dialogText() == "A food named Banana already exists" }
        confirm()
        assertTrue(home.screen() is CreateFoodFragment)

        type(R.id.title_input_text, "Protein pancake")
        type(R.id.protein_input_text, "20")
        type(R.id.carbs_input_text, "30")
        type(R.id.fat_input_text, "5")
        // Calories fill in from protein 20, carbs 30 and fat 5 at 4, 4 and 9 per gram: 80 + 120 +
        // 45 = 245.
        assertEquals("245", view().findViewById<EditText>(R.id.calories_input_text).text.toString())
        type(R.id.serving_size_input_text, "100")
        type(R.id.amount_input_text, "1")
        click(R.id.add_button)
        waitUntil("created") { dialogText() == "Food Created successfully" }
        confirm()
        reach<SearchFoodFragment>()

        openResult("pancake")
        click(R.id.options_menu_btn)
        // Identifier 1 of the options menu opens the food for editing, with its fields filled in.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        reach<CreateFoodFragment>()
        assertEquals("Protein pancake", view().findViewById<EditText>(R.id.title_input_text).text.toString())
        type(R.id.title_input_text, "Oat pancake")
        click(R.id.save_edit_button)
        waitUntil("saved") { dialogText() == "Food saved successfully" }
        confirm()
        reach<SearchFoodFragment>()
        // The edit must rename the food in place, leaving one result under the new name with the
        // same calories.
        assertEquals(listOf("Oat pancake (245kcal)"), results("pancake"))

        openResult("Oat pancake")
        click(R.id.options_menu_btn)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0)
        // The first confirm accepts the delete question, and the second one closes the success
        // dialog.
        confirm()
        waitUntil("deleted") { dialogText() == "Food deleted successfully" }
        confirm()
        reach<SearchFoodFragment>()
        assertEquals(emptyList<String>(), results("pancake"))
    }

    /** The words sit on the image buttons and let taps through; Cancel is a text button, so its word shows. */
    @Test
    fun buttonWordsShowAndCancelGoesBack() {
        openSearch(0)
        openResult("banana")
        // Each word label must cover its image button exactly and be wider than its text, so the
        // whole word fits.
        for ((word, button) in listOf(R.id.add_food_flag_label to R.id.add_food_flag, R.id.options_menu_label to R.id.options_menu_btn)) {
            val label = view().findViewById<TextView>(word)
            val bounds = view().findViewById<View>(button).run { listOf(left, top, right, bottom) }
            assertEquals(bounds, listOf(label.left, label.top, label.right, label.bottom))
            assertTrue(label.width > label.paint.measureText(label.text.toString()))
        }
        // A real touch on the label must pass through to the menu button and open its popup.
        tap(view().findViewById(R.id.options_menu_label))
        assertEquals(listOf("Edit Food", "Delete Food"), ShadowPopupMenu.getLatestPopupMenu().menu.run { (0 until size()).map { getItem(it).title.toString() } })

        fun cancelShowsItsWordAndGoesBack() {
            val cancel = view().findViewById<MaterialButton>(R.id.cancel_button)
            // In its current state, the cancel button's background tint must be fully transparent.
            assertEquals(0, Color.alpha(cancel.backgroundTintList!!.getColorForState(cancel.drawableState, -1)))
            cancel.performClick()
            reach<SearchFoodFragment>()
        }
        cancelShowsItsWordAndGoesBack()
        click(R.id.create_food_button)
        reach<CreateFoodFragment>()
        cancelShowsItsWordAndGoesBack()
    }

    @Test
    fun flaggedFoodLeavesTheResults() {
        openSearch(0)
        openResult("banana")
        // Flagging asks for confirmation and then thanks the user. After that, the banana must be
        // gone from a fresh search.
        tap(view().findViewById(R.id.add_food_flag_label))
        confirm()
        waitUntil("thanks") { dialogText()?.startsWith("Thank you") == true }
        confirm()
        reach<SearchFoodFragment>()
        assertFalse(results("banana").any { it.startsWith("Banana") })
    }

    /** Leaving the food before the server answers a flag or a delete keeps the app running, and the request still counts. */
    @Test
    fun leavingBeforeTheAnswerIsSafe() {
        openSearch(0)
        for ((query, send) in listOf<Pair<String, () -> Unit>>(
            "banana" to { tap(view().findViewById(R.id.add_food_flag_label)) },
            "rice" to { click(R.id.options_menu_btn); ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0) }
        )) {
            openResult(query)
            synchronized(backend) { // holds the answer back
                // Sending, confirming, pressing back and returning to search all happen inside the
                // lock, before the flag or delete answer can be delivered.
                send()
                confirm()
                home.onBackPressed()
                reach<SearchFoodFragment>()
            }
            // The search screen asks for its results again, after the held answer.
            waitUntil("the results again") { view().findViewById<View>(R.id.progress_view).visibility == View.GONE }
            // Once the held answer has come, the app must still be on the search screen with an
            // empty list.
            assertEquals(0, view().findViewById<ListView>(R.id.results_list).adapter.count)
            assertTrue(home.screen() is SearchFoodFragment)
        }
    }

    @Test
    fun emptyOrZeroAmountIsRefusedAndManualEntryFillsCalories() {
        openSearch(0)
        openResult("rice")
        // Both an empty amount and a zero amount must set an error and keep the add screen open,
        // so the first meal keeps its two foods.
        for (amount in listOf("", "0")) {
            type(R.id.amount_input_text, amount)
            click(R.id.add_button)
            assertTrue(view().findViewById<EditText>(R.id.amount_input_text).error != null)
            assertTrue(home.screen() is AddFoodFragment)
        }
        assertEquals(2, KIONutritionLogManager.shared.currentLogDay!!.meals!![0].foods!!.size)

        home.onBackPressed()
        reach<SearchFoodFragment>()
        click(R.id.manual_entry_button)
        reach<AddFoodFragment>()
        type(R.id.title_input_text, "Homemade soup")
        type(R.id.protein_input_text, "10")
        // 10 g of protein alone gives 40 calories at 4 per gram.
        assertEquals("40", view().findViewById<EditText>(R.id.calories_input_text).text.toString())
        type(R.id.fat_input_text, "2")
        type(R.id.serving_size_input_text, "250")
        type(R.id.amount_input_text, "500")
        // The amount of 500 is twice the serving size of 250, so the expected 80 kcal is twice the
        // 40 in the calories field.
        assertEquals("80kcal", view().findViewById<TextView>(R.id.calories_value_text).text.toString())
        click(R.id.add_button)
        reach<DietPlanFragment>()
        val soup = KIONutritionLogManager.shared.currentLogDay!!.meals!![0].foods!!.last()
        assertEquals("Homemade soup", soup.name)
        // A manually entered food is expected to take g as its serving unit.
        assertEquals("g", soup.default_metric_serving_unit)
    }
}
