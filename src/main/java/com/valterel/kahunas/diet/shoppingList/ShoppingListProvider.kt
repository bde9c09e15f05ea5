/*
 * Builds a two-step shopping list from the current diet plan. The first step asks for a count for
 * each plan day, which multiplies that day's food amounts. The second step shows the summed
 * amounts and can save them as a PNG and share it. On construction, every food of every day is
 * copied into a flat list at a multiplier of 1, then merged by food name and unit into the grouped
 * list, which the food adapter shows by reference. Picking a new count rescales that day's flat
 * items, empties the grouped list and rebuilds it; nextPressed and backPressed swap the visible
 * views and record the step in a shared companion flag.
 */
package com.valterel.kahunas.diet.shoppingList

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.NumberPickerDialog
import com.valterel.kahunas.supportingFiles.model.KIOShoppingFood
import com.valterel.kahunas.supportingFiles.model.KIODietPlan

import java.io.File
import java.io.FileOutputStream

import org.joda.time.DateTime

/**
 * Owns both lists and wires the presenter's views to the two adapters; all work starts from the
 * init block, so the fragment's views must exist when this is constructed.
 */
class ShoppingListProvider(var controller: ShoppingListFragment, var viewModel: ShoppingListViewModel) {
    private var presenter: ShoppingListPresenter? = ShoppingListPresenter(controller)
    private var preFilledMultiplierValue: Int? = null
    /**
     * Holds one entry per food per day, ungrouped, and keeps each entry's original amount so it
     * can be rescaled from scratch on every count change.
     */
    private var allFoodItems: ArrayList<KIOShoppingFood> = arrayListOf()
    /**
     * Is the same list instance handed to FoodAdapter, so it must be cleared and refilled in
     * place, never reassigned, or the adapter keeps showing stale rows.
     */
    private var groupedFoodItems: ArrayList<KIOShoppingFood> = arrayListOf()

/**
 * Runs initTargets before loadData, so the listeners and the first-step visibility are set before
 * the adapters are attached.
 */
init {
    initTargets()
    loadData()
}

    private fun initTargets() {
        presenter?.cancelTextView?.setOnClickListener {
            // Cancel leaves the screen by popping the top navigation back stack; this does nothing
            // if the fragment has no context or activity.
            controller.context?.let { getActivity(it) }?.let { topNavController(it) }?.popBackStack()
        }
        presenter?.backTextView?.setOnClickListener {
            backPressed()
        }
        presenter?.nextTextView?.setOnClickListener {
            nextPressed()
        }
        presenter?.downloadListBtn?.setOnClickListener {
            saveList()
        }
        // Puts the screen in its first step; the second-step views are left as they are, so their
        // initial visibility relies on the layout.
        presenter?.cancelTextView?.visibility = View.VISIBLE
        presenter?.nextTextView?.visibility = View.VISIBLE
        presenter?.daysRecyclerView?.visibility = View.VISIBLE
        presenter?.descriptionTextView?.visibility = View.VISIBLE
    }

    /**
     * Switches to the second step by hiding the day picker and showing the grouped food list, the
     * header and the download button; backPressed is its exact inverse.
     */
    fun nextPressed() {
        presenter?.cancelTextView?.visibility = View.GONE
        presenter?.nextTextView?.visibility = View.GONE
        presenter?.daysRecyclerView?.visibility = View.GONE
        presenter?.descriptionTextView?.visibility = View.GONE
        presenter?.backTextView?.visibility = View.VISIBLE
        presenter?.downloadListBtn?.visibility = View.VISIBLE
        presenter?.dataRecyclerView?.visibility = View.VISIBLE
        presenter?.foodAmountTitleContainer?.visibility = View.VISIBLE
        isNextClicked = true
    }

    fun backPressed() {
        presenter?.cancelTextView?.visibility = View.VISIBLE
        presenter?.nextTextView?.visibility = View.VISIBLE
        presenter?.daysRecyclerView?.visibility = View.VISIBLE
        presenter?.descriptionTextView?.visibility = View.VISIBLE
        presenter?.backTextView?.visibility = View.GONE
        presenter?.downloadListBtn?.visibility = View.GONE
        presenter?.dataRecyclerView?.visibility = View.GONE
        presenter?.foodAmountTitleContainer?.visibility = View.GONE
        isNextClicked = false
    }

    private fun loadData() {
        // Must run before DaysAdapter is built, because it sets preFilledMultiplierValue to 1;
        // without it the adapter gets null and does not seed the day counts.
        fetchingAllFoodItems()

        presenter?.daysRecyclerView?.apply {
            layoutManager = LinearLayoutManager(controller.context, LinearLayoutManager.VERTICAL, false)
            adapter = DaysAdapter(viewModel.currentDietPlan, preFilledMultiplierValue, object : MultiplierChangeCallback {
                override fun onMultiplierChanged(multiplier: Int, dayTitle: String) {
                    processGroupedList(multiplier, dayTitle)
                }
            })
        }

        presenter?.dataRecyclerView?.apply {
            layoutManager = LinearLayoutManager(controller.context, LinearLayoutManager.VERTICAL, false)
            // Passes groupedFoodItems itself rather than a copy, which is what lets
            // processGroupedList refresh the list with notifyDataSetChanged alone.
            adapter = FoodAdapter(groupedFoodItems)
        }
    }

    private fun fetchingAllFoodItems() {
        preFilledMultiplierValue = 1

        viewModel.currentDietPlan?.diet_days?.forEach { selectedDay ->

            selectedDay.meals_list?.forEach { selectedMeal ->

                selectedMeal.foods()?.forEach { selectedFood ->

                    // Adding all food items without grouping
                    allFoodItems.add(KIOShoppingFood(
                        selectedFood.serving_description,
                        selectedFood.defaultServingUnit(),
                        selectedFood.selectedAmount(),
                        selectedFood.name,
                        selectedDay.diet_plan_day,
                        selectedFood.selectedAmount(),
                        0
                    ))
                }
            }
        }
        // Applies the starting multiplier of 1 and builds the first grouped list.
        processList(preFilledMultiplierValue)
    }


    /**
     * Rescales every flat item by the same multiplier and then groups them; a null multiplier
     * skips rescaling but still groups.
     */
    private fun processList(multiplier: Int?) {
        multiplier?.let {
            allFoodItems.forEach { food ->
                food.amount = food.original_amount?.toFloat()?.times(multiplier).toString()
            }
        }

        // Does not clear groupedFoodItems first, so it only gives a correct list while that list
        // is still empty, as it is on this first call.
        groupListItems()
        // May reach a null adapter here, since the food adapter is attached after this runs in
        // loadData.
        presenter?.dataRecyclerView?.adapter?.notifyDataSetChanged()
    }


    /**
     * Rescales only the items whose day_tag equals dayTitle, and then rebuilds the grouped list
     * from all days. For example, an original amount of 150 with a multiplier of 2 becomes
     * "300.0", and a multiplier of 0 sets that day's items to "0.0".
     */
    private fun processGroupedList(multiplier: Int?, dayTitle: String) {

        multiplier?.let {
            allFoodItems.forEach { food ->
                if(food.day_tag == dayTitle) {
                    food.amount = food.original_amount?.toFloat()?.times(multiplier).toString()
                }
            }
        }

        // Emptying first is required because groupListItems only appends.
        groupedFoodItems.clear()
        groupListItems()
        presenter?.dataRecyclerView?.adapter?.notifyDataSetChanged()
    }


    /**
     * Groups first by food name and then by unit, so the same food listed in grams and in pieces
     * stays on two rows. Amounts are summed as floats: "300.0" plus "150.0" gives 450.0, which is
     * shown as "450".
     */
    private fun groupListItems() {
        allFoodItems.groupBy { it.food }.forEach { (_, sameItemsList) ->

            sameItemsList.groupBy { it.unit }.forEach { (_, sameUnitItemsList) ->

                var floatSum = 0f

                sameUnitItemsList.forEach {
                    it.amount?.toFloat()?.let { floatAmount ->
                        floatSum += floatAmount
                    }
                }

                var finalAmount = ""

                val newItem = KIOShoppingFood()
                newItem.food = sameUnitItemsList.first().food
                newItem.unit = sameUnitItemsList.first().unit

                // Only groups that add up to zero are dropped: a total of 0.5 is listed.
                if (floatSum != 0f) {

                    // A whole total drops its fraction, so 450.0 prints as "450"; 0.5 keeps it and
                    // prints as "0.5".
                    if(floatSum % 1 == 0f) {
                        finalAmount = floatSum.toInt().toString()
                    } else {
                        finalAmount = floatSum.toString()
                    }

                    newItem.amount = finalAmount
                    groupedFoodItems.add(newItem)
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    // Save as Image
    //--------------------------------------------------------------------------------

    private fun saveList() {
        // Renders the whole food list into one image and hands it to saveBitmapToGallery, and only
        // runs when the list view exists.
        presenter?.dataRecyclerView?.let {

            // Calculate the height of the RecyclerView
            it.measure(
                View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )

            // The height comes from the unspecified measure above, so the bitmap is sized to the
            // list's measured content height rather than its on-screen height.
            val bitmap = Bitmap.createBitmap(it.width, it.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            it.draw(canvas)

            // Create a new bitmap with the app background color
            val bitmapWithBackground = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
            // Paints the background colour under the drawn list, so transparent areas of the list
            // come out filled in the saved PNG.
            val canvasWithBackground = Canvas(bitmapWithBackground)
            controller.context?.resources?.getColor(R.color.newBackgroundColor)?.let { color ->
                canvasWithBackground.drawColor(color)
            }
            canvasWithBackground.drawBitmap(bitmap, 0f, 0f, null)

            saveBitmapToGallery(bitmapWithBackground)
            // Asks the list to refresh after the measure pass done outside normal layout.
            it.adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Writes the PNG into an app-named folder under the public Pictures directory, named after the
     * current time. It then has the media scanner index the file and shares the URI that the scan
     * returns.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap) {
        val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        val appName = controller.context?.resources?.getString(R.string.app_name)
        val subDir = "/$appName"
        val dir = File(dirPath, subDir)
        val date = DateTime.now().toString("yyyy-dd-M--HH-mm-ss")
        val filename = "$date.png"

        if (!dir.exists()) {
            // Creates the folder on first save, since FileOutputStream cannot create missing
            // parent directories.
            dir.mkdirs()
        }

        val file = File(dir, filename)
        try {
            // The use block closes the stream even if compress throws, and the exception then
            // falls to the catch below.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.flush()
            }

            // Sharing starts only from the scan callback, so the chooser gets the URI that the
            // media store reports for the new file.
            MediaScannerConnection.scanFile(controller.requireContext(), arrayOf(file.toString()), null)
            { _, uri ->
                shareImage(uri.toString())
            }
        } catch (e: Exception) {
            // On any write failure nothing is shared, and the user is told why.
            e.printStackTrace()
            controller.activity?.let { showFailureMessage(it, e.message) }
        }
    }


    /**
     * Opens the system chooser to send the PNG at the given URI to another app.
     */
    private fun shareImage(path: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
        controller.context?.startActivity(Intent.createChooser(intent, "Share list"))
    }


    //--------------------------------------------------------------------------------
    // Interfaces
    //--------------------------------------------------------------------------------

    interface MultiplierChangeCallback {
        /**
         * Receives the new count and the title of the day it was picked for; the provider matches
         * that title against each food's day_tag.
         */
        fun onMultiplierChanged(multiplier: Int, dayTitle: String)
    }

    //--------------------------------------------------------------------------------
    // Adapter
    //--------------------------------------------------------------------------------

    class DaysAdapter(val dietPlan: KIODietPlan?, val prefilledValue: Int?, val callback: MultiplierChangeCallback?) : RecyclerView.Adapter<DaysAdapter.DaysViewHolder>() {

        /**
         * Stores the counts on the plan's day objects, so they outlive row recycling and are read
         * back in onBindViewHolder.
         */
        init {
            // Each day starts at the prefilled count once, as the food amounts do; a rebound row
            // then shows the count kept on its day.
            prefilledValue?.let { dietPlan?.diet_days?.forEach { day -> day.shoppingListSelectedValue = it } }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shopping_list_days_single_item, parent, false)
            return DaysViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dietPlan?.getNumberOfDays() ?: 0
        }

        override fun onBindViewHolder(holder: DaysViewHolder, position: Int) {
            // Binds the title and the stored count; a null count leaves the row's previous text in
            // place.
            holder.bind(dietPlan?.getDayTitle(position) ?: "", dietPlan?.diet_days?.get(position)?.shoppingListSelectedValue)

            holder.itemView.findViewById<ConstraintLayout>(R.id.day_count_edit_container)?.setOnClickListener {

                val context = holder.itemView.context
                val minValue = 0
                // Caps the count so that all days together total at most 7. For example, with
                // other days at 2 and 3, this day can go from 0 to 2.
                val maxValue = (7 - calculateMaxValue(position))
                val selectedValue = dietPlan?.diet_days?.get(position)?.shoppingListSelectedValue
                val formatterResId = R.plurals.number_picker_formatter
                val listener = object : NumberPickerDialog.NumberPickerValueListener {
                    override fun onValueSelected(value: Int) {

                        // Saves the new count on the day before notifying the provider, so a later
                        // calculateMaxValue for another row already sees it.
                        dietPlan?.diet_days?.get(position)?.shoppingListSelectedValue = value
                        holder.itemView.findViewById<TextView>(R.id.day_count).text = value.toString()

                        callback?.onMultiplierChanged(value, dietPlan?.getDayTitle(position).toString())
                    }}

                val numberPickerDialog = NumberPickerDialog(context, minValue, maxValue, selectedValue, formatterResId, listener)
                numberPickerDialog.show()
            }
        }

        /**
         * Returns the sum of the counts of every day except the one at position; it returns 0 when
         * the plan or its days are null.
         */
        private fun calculateMaxValue(position: Int): Int {

            var totalSum = 0

            dietPlan?.diet_days?.forEachIndexed { index, selectedDay ->
                if (index != position) {
                    totalSum += selectedDay.shoppingListSelectedValue
                }
            }

            return totalSum
        }

        class DaysViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(title: String, prefilledValue: Int?) {
                itemView.findViewById<TextView>(R.id.day_title).text = title
                prefilledValue?.let {
                    itemView.findViewById<TextView>(R.id.day_count).text = prefilledValue.toString()
                }
            }
        }
    }

    /**
     * Lists the grouped items, one row per food and unit, reading the provider's shared list on
     * each bind.
     */
    class FoodAdapter(val list: ArrayList<KIOShoppingFood>?) : RecyclerView.Adapter<FoodAdapter.FoodViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FoodViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shopping_list_food_single_item, parent, false)
            return FoodViewHolder(view)
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: FoodViewHolder, position: Int) {
            val food = list?.get(position)?.food
            val amount = list?.get(position)?.amount
            val unit = list?.get(position)?.unit
            // Joins the amount and the unit with no separator, so 450 with unit "g" shows as
            // "450g".
            holder.bind(food, "$amount$unit")
        }

        class FoodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(foodTitle: String?, amount: String?) {
                itemView.findViewById<TextView>(R.id.food_name).text = foodTitle
                itemView.findViewById<TextView>(R.id.food_amount).text = amount
            }
        }
    }

    companion object {

        /**
         * Lives in the companion object, so every instance shares this flag: it is true after
         * nextPressed and false after backPressed.
         */
        var isNextClicked: Boolean = false
    }
}
