/*
 * Drives the shopping list screen from a signed-in HomeActivity. The first step lists the plan's
 * days with how many times each one counts, and the next step lists the foods summed over those
 * days. A header label saves that list as a PNG and shares it. The helpers fetch the current
 * screen's view on each call, because the screen changes as buttons navigate. They reduce each row
 * to one string, so whole lists can be compared.
 */
package com.valterel.kahunas.diet

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.AppTest
import com.valterel.kahunas.R
import com.valterel.kahunas.diet.dietPlan.DietPlanFragment
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.diet.shoppingList.ShoppingListFragment
import com.valterel.kahunas.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * With this shadow, every MediaScannerConnection.scanFile call in these tests reports each path as
 * scanned at once, with a file Uri. The download test therefore does not wait on a real scanner.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaScannerShadow::class])
class ShoppingListTest : AppTest() {

    private lateinit var home: HomeActivity

    private fun view() = home.screen().requireView()

    /**
     * Signs in only on the first call. With again set, it clicks the shopping list button on
     * whatever screen is showing; the first test leaves that screen at the diet plan.
     */
    private fun open(again: Boolean = false) {
        if (!again) home = signIn()
        view().findViewById<View>(R.id.shopping_list_button).performClick()
        waitUntil("the shopping list") { home.screen() is ShoppingListFragment }
    }

    /**
     * Only rows the RecyclerView has attached are read. Each row becomes the texts of its direct
     * TextView children joined by spaces, plus " x" and the day_count text when the row holds such
     * a view, so a day row reads like "Day 2 x2".
     */
    private fun rows(id: Int): List<String> {
        val list = view().findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { index ->
            val row = list.getChildAt(index) as ViewGroup
            (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text }.joinToString(" ") +
                (row.findViewById<TextView>(R.id.day_count)?.let { " x" + it.text } ?: "")
        }
    }

    private fun next(): List<String> {
        view().findViewById<View>(R.id.header_next_btn).performClick()
        waitUntil("the food list") { rows(R.id.food_data_recycler_view).isNotEmpty() }
        return rows(R.id.food_data_recycler_view)
    }

    private fun View.picker(): NumberPicker? = this as? NumberPicker
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).picker() } }

    @Test
    fun foodsOfAllDaysAreGroupedByNameAndUnit() {
        open()
        assertEquals(listOf("Day 1 x1", "Day 2 x1"), rows(R.id.days_recycler_view))
        assertEquals(
            listOf("Rolled oats 80g", "Banana 240g", "Chicken breast 300g", "White rice 400g", "Greek yogurt 170g"), next())

        view().findViewById<View>(R.id.header_back_btn).performClick()
        assertEquals(View.VISIBLE, view().findViewById<View>(R.id.days_recycler_view).visibility)
        assertEquals(View.GONE, view().findViewById<View>(R.id.food_data_recycler_view).visibility)
        view().findViewById<View>(R.id.header_cancel_btn).performClick()
        waitUntil("the diet plan") { home.screen() is DietPlanFragment }

        // Half a unit is still to be bought.
        KIONutritionLogManager.shared.currentDietPlan!!.diet_days!![1].meals_list!![0].foods()!![0].weight = "0.5"
        open(again = true)
        // Greek yogurt read 170g before and now reads 0.5g. So its only entry is that first food
        // of day 2, and a fractional weight is listed as it is.
        assertEquals("Greek yogurt 0.5g", next().last())
    }

    @Test
    fun aDayCountedTwiceDoublesItsShare() {
        open()
        view().findViewById<RecyclerView>(R.id.days_recycler_view).getChildAt(1)
            .findViewById<View>(R.id.day_count_edit_container).performClick()
        val picker = latestDialog()!!.window!!.decorView.picker()!!
        assertEquals(6, picker.maxValue)
        assertEquals("2 times", picker.displayedValues[2])
        picker.value = 2
        confirm()

        assertEquals(listOf("Day 1 x1", "Day 2 x2"), rows(R.id.days_recycler_view))
        // A rebound row keeps its count.
        view().findViewById<RecyclerView>(R.id.days_recycler_view).adapter!!.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Day 1 x1", "Day 2 x2"), rows(R.id.days_recycler_view))
        // Counting day 2 twice adds its share once more. Banana going from 240 to 360 means day 2
        // holds 120g of it; likewise chicken 150g, rice 200g and all 170g of yogurt. Oats stay at
        // 80g, so only day 1 has them.
        assertEquals(
            listOf("Rolled oats 80g", "Banana 360g", "Chicken breast 450g", "White rice 600g", "Greek yogurt 340g"), next())
    }

    @Test
    fun downloadSavesAPngAndSharesIt() {
        open()
        assertEquals(0, view().findViewById<View>(R.id.header_download_list_label).width)
        next()
        tap(view().findViewById(R.id.header_download_list_label))

        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sample Coach")
        val png = folder.listFiles()!!.single()
        assertTrue(png.name.endsWith(".png"))
        // 0x89 is the first byte of the PNG signature, so the file holds PNG data and not just a
        // PNG name.
        assertEquals(0x89.toByte(), png.readBytes()[0])
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertEquals(png.path, share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.path)
    }
}
