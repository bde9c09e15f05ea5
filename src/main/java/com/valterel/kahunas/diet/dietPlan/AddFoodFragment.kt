/*
 * Shows one diet food so it can be added to a meal. An existing food appears as a read-only
 * summary, and when no food is passed a manual entry form is shown instead. onViewCreated resolves
 * currentFood from the "food" argument, themes the views and wires listeners in setTargets, and
 * only then fills the views in setData, so any text setFood writes already passes through the
 * watchers. The watchers feed textChanged, which writes into currentFood; for the amount field it
 * also goes through changeAmount and setMacrosView to redraw the macro totals. donePressed rounds
 * the values into the food and hands it to the meal at selectedMealPosition, while flag, edit and
 * delete all act on the same currentFood.
 */
package com.valterel.kahunas.diet.dietPlan

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.floatOrNull
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIODietFood
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.setCursorColor
import com.google.gson.Gson
import java.text.DecimalFormat
import kotlin.math.roundToInt

class AddFoodFragment : Fragment() {

    /**
     * The food being shown or built. Every method reads and mutates this one object, and it is the
     * object that gets added to the meal. A value assigned before onViewCreated is kept, because
     * the argument is parsed only while this is still null.
     */
    var currentFood: KIODietFood? = null
    /**
     * Index into the current log day's meals that the food is added to. It is reread from the
     * arguments on every onViewCreated and defaults to 0.
     */
    var selectedMealPosition: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_food, container, false)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (currentFood == null) {
            // Gson returns null when the argument string is absent. currentFood then stays null,
            // and setData switches to the manual entry form.
            currentFood = Gson().fromJson(arguments?.getString("food"), KIODietFood::class.java)
        }

        selectedMealPosition = arguments?.getInt("selectedMealPosition", 0) ?: 0


        // Order matters here: setTargets must attach the watchers and set the flag visibility
        // before setData fills the fields, and both steps need currentFood already resolved above.
        setTheme()

        setTargets()

        setData()
        updateMacrosVisibility()

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun updateMacrosVisibility() {
        // The current diet plan decides which of the four macro rows are visible. When there is no
        // current plan, the safe call skips this and the rows keep their layout visibility.
        KIONutritionLogManager.shared.currentDietPlan?.updateMacrosVisibility(
            null,
            requireView().findViewById<LinearLayout>(R.id.calories_view),
            requireView().findViewById<LinearLayout>(R.id.protein_view),
            requireView().findViewById<LinearLayout>(R.id.fat_view),
            requireView().findViewById<LinearLayout>(R.id.carbs_view)
        )

    }

    private fun setTargets() {

        requireView().findViewById<EditText>(R.id.calories_input_text)?.let {
            // Every numeric field gets a limiter. The second argument is 1 for the four macro
            // fields and 2 for serving size and amount.
            Extensions.addDecimalLimiter(
                it, 1
            )
        }
        requireView().findViewById<EditText>(R.id.protein_input_text)?.let {
            Extensions.addDecimalLimiter(
                it, 1
            )
        }
        requireView().findViewById<EditText>(R.id.carbs_input_text)?.let {
            Extensions.addDecimalLimiter(
                it, 1
            )
        }
        requireView().findViewById<EditText>(R.id.fat_input_text)?.let {
            Extensions.addDecimalLimiter(
                it, 1
            )
        }
        requireView().findViewById<EditText>(R.id.serving_size_input_text)?.let {
            Extensions.addDecimalLimiter(
                it, 2
            )
        }
        requireView().findViewById<EditText>(R.id.amount_input_text)?.let {
            Extensions.addDecimalLimiter(
                it, 2
            )
        }


        // Cancel only goes back one step and leaves the meal untouched.
        requireView().findViewById<Button>(R.id.cancel_button).setOnClickListener {
            activity?.onBackPressed()

        }
        requireView().findViewById<Button>(R.id.add_button).setOnClickListener {

            donePressed(currentFood)
        }

        // The flag button is shown only for foods with a non-empty foodId, because that id is what
        // callFlagFoodApi passes to ApiClient.flagFood.
        requireView().findViewById<ImageButton>(R.id.add_food_flag).visibility =
            if (currentFood?.foodId().isNullOrEmpty()) View.GONE else View.VISIBLE

        requireView().findViewById<ImageButton>(R.id.add_food_flag).setOnClickListener {

            flagFood()
        }
        requireView().findViewById<EditText>(R.id.title_input_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            // Empty text is ignored, so clearing the title leaves the last non-empty name in
            // currentFood. donePressed reads the field directly anyway.
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    currentFood?.name = s.toString()
                }
            }
        })
        requireView().findViewById<EditText>(R.id.calories_input_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            // Each numeric watcher skips empty text in the same way and hands the field to
            // textChanged. textChanged tells the fields apart by comparing against the looked-up
            // views.
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    textChanged(
                        requireView().findViewById(R.id.calories_input_text),
                        s.toString()
                    )
                }
            }
        })
        requireView().findViewById<EditText>(R.id.protein_input_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    textChanged(
                        requireView().findViewById(R.id.protein_input_text),
                        s.toString()
                    )
                }
            }
        })
        requireView().findViewById<EditText>(R.id.carbs_input_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    textChanged(requireView().findViewById(R.id.carbs_input_text), s.toString())
                }
            }
        })
        requireView().findViewById<EditText>(R.id.fat_input_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    textChanged(requireView().findViewById(R.id.fat_input_text), s.toString())
                }
            }
        })
        requireView().findViewById<EditText>(R.id.serving_size_input_text)
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
                }


                override fun afterTextChanged(s: Editable?) {
                    if (!s.isNullOrEmpty()) {
                        textChanged(
                            requireView().findViewById(R.id.serving_size_input_text),
                            s.toString()
                        )
                    }
                }
            })
        requireView().findViewById<EditText>(R.id.amount_input_text)
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (!s.isNullOrEmpty()) {
                        textChanged(
                            requireView().findViewById(R.id.amount_input_text),
                            s.toString()
                        )
                    }
                }
            })
        requireView().findViewById<ImageButton>(R.id.options_menu_btn)?.setOnClickListener {

            // Menu item ids 1 and 2 are matched below to choose between editing and deleting the
            // user's own food.
            val popupMenu = PopupMenu(requireContext(), it)
            popupMenu.menu.add(0, 1, 1, "Edit Food")
            popupMenu.menu.add(0, 2, 2, "Delete Food")

            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    1 -> {
                        editOwnFood()

                    }

                    2 -> {
                        deleteOwnFood()
                    }
                }


                return@setOnMenuItemClickListener true // Return true to consume the click event
            }

            // Show the PopupMenu
            popupMenu.show()
        }
    }

    /**
     * Matches textField against each input view and writes the text into currentFood. Every macro
     * field updates both its value and its default_ counterpart, and serving size updates weight
     * and default_metric_serving_amount. The amount field does not store text at all; it
     * recalculates through changeAmount.
     */
    fun textChanged(textField: EditText, updatedText: String) {
        Log.w("AddFoodFragment", "afterTextChanged: $updatedText")

        if (textField == requireView().findViewById<EditText>(R.id.calories_input_text)) {
            currentFood?.calories = updatedText
            currentFood?.default_calories = updatedText

        } else if (textField == requireView().findViewById<EditText>(R.id.protein_input_text)) {
            currentFood?.protein = updatedText
            currentFood?.default_protein = updatedText

        } else if (textField == requireView().findViewById<EditText>(R.id.carbs_input_text)) {
            currentFood?.carbohydrate = updatedText
            currentFood?.default_carbohydrate = updatedText

        } else if (textField == requireView().findViewById<EditText>(R.id.fat_input_text)) {
            currentFood?.fat = updatedText
            currentFood?.default_fat = updatedText

        } else if (textField == requireView().findViewById<EditText>(R.id.serving_size_input_text)) {

            currentFood?.weight = updatedText
            currentFood?.default_metric_serving_amount = updatedText

        } else if (textField == requireView().findViewById<EditText>(R.id.amount_input_text)) {
            // Text that does not parse as a float leaves editedWeight and the summary unchanged.
            updatedText.floatOrNull()?.let { changeAmount(amount = it) }

        }
        // After any field other than calories changes, the calories field is refilled from
        // calories_2 when no calorie value can be parsed.
        if (textField != requireView().findViewById<EditText>(R.id.calories_input_text)) {

            // Falls back from calories to default_calories and then to the Int 0. The fallback is
            // an Int while parsed values are Floats, so the check below matches only when neither
            // string parses. A typed "0" parses to the Float 0.0 and does not match.
            var calories =
                (currentFood?.calories ?: "").floatOrNull() ?: ((
                    currentFood?.default_calories ?: ""
                ).floatOrNull() ?: 0)

            if (calories == 0) {
                currentFood?.editedCalories = currentFood?.calories_2?.toFloat()
                // editedCalories is set first. Writing this text then fires the calories watcher,
                // which stores the same value as calories and default_calories.
                requireView().findViewById<EditText>(R.id.calories_input_text).setText(
                    currentFood?.let {
                        Extensions.toShortString(it.calories_2)
                    } ?: ""
                )
            }

        }

    }

    /**
     * Chooses between two modes: a null food starts a new entry with editable macros and title,
     * and an existing food shows the read-only summary with the title locked.
     */
    fun setData() {
        if (currentFood == null) {
            currentFood = KIODietFood()
            requireView().findViewById<View>(R.id.view_diet_macros).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.macros_input_view).visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(R.id.title_input_text).isEnabled = true
            // Only the manual entry form needs a unit picker.
            setupWeightUnit()


        } else {
            requireView().findViewById<View>(R.id.view_diet_macros).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.macros_input_view).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.title_input_text).isEnabled = false

        }
        // Both modes then copy currentFood into the fields. For a new food these are whatever the
        // fresh KIODietFood holds.
        setFood()


    }

    private fun setupWeightUnit() {
        // Spinner positions index this list, so its order decides which unit each position stores.
        val weightUnits = arrayListOf("g", "oz", "ml", "qty", "cups", "tsp", "tbsp")
        // If the fragment has no context, the adapter is null and the spinner is left without
        // items.
        val dataAdapter = context?.let {
                ArrayAdapter(
                    it,
                    R.layout.item_spinner, weightUnits
                )
        }
        requireView().findViewById<Spinner>(R.id.serving_spinner)?.adapter =
            dataAdapter
        requireView().findViewById<Spinner>(R.id.serving_spinner)?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Only the unit string is stored; no recalculation follows a unit change.
                    currentFood?.default_metric_serving_unit = weightUnits[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        requireView().findViewById<Spinner>(R.id.serving_spinner)?.setSelection(0)

    }


    private fun setFood() {

        // The title and amount fields already have watchers at this point, so non-empty text set
        // here runs through them.
        requireView().findViewById<EditText>(R.id.title_input_text).setText(currentFood?.name ?: "")
        requireView().findViewById<TextView>(R.id.amount_unit_text_view)
            .setText(currentFood?.serving_description ?: "")
        // Prefers weight, then number_of_units. Setting non-empty text here fires the amount
        // watcher, which already runs changeAmount once before the call below.
        requireView().findViewById<EditText>(R.id.amount_input_text)
            .setText(currentFood?.weight ?: currentFood?.number_of_units ?: "")

        // Elvis binds tighter than !=, so this tests whether either value exists. An amount that
        // does not parse as a float returns without recalculating.
        if (currentFood?.weight ?: currentFood?.number_of_units != null) changeAmount(
            (
                currentFood?.weight ?: currentFood?.number_of_units!!
            ).floatOrNull() ?: return
        )
    }

    /**
     * editedWeight has to be set before calculateMacros, and setMacrosView reads the edited values
     * only after that, so the three steps must stay in this order.
     */
    private fun changeAmount(amount: Float) {
        currentFood?.editedWeight = amount
        currentFood?.calculateMacros()
        setMacrosView()
    }

    private fun setMacrosView() {
        // "#0.#" prints at most one decimal and drops a trailing zero: 12.34 gives "12.3", 8.0
        // gives "8", and 0.04 gives "0".
        val decimalFormat = DecimalFormat("#0.#")

        // Calories are rounded to a whole number; for example, an editedCalories of 152.6 shows as
        // "153kcal".
        requireView().findViewById<TextView?>(R.id.calories_value_text)
            ?.setText("${currentFood?.editedCalories?.roundToInt() ?: 0f}kcal")

        requireView().findViewById<TextView>(R.id.protein_value_text)
            .setText("${decimalFormat.format(currentFood?.editedProtein ?: 0f)}g")
        requireView().findViewById<TextView>(R.id.carbs_value_text)
            .setText("${decimalFormat.format(currentFood?.editedCarbs ?: 0f)}g")
        requireView().findViewById<TextView>(R.id.fat_value_text)
            .setText("${decimalFormat.format(currentFood?.editedFat ?: 0f)}g")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun setTheme() {
        // Without an accent colour nothing below is themed, and the layout's own colours remain.
        val appColor = KIOThemeManager.shared.accentColor() ?: return


        requireView().findViewById<Button?>(R.id.cancel_button)?.setTextColor(appColor)
        requireView().findViewById<Button?>(R.id.add_button)?.backgroundTintList =
            ColorStateList.valueOf(appColor)

        requireView().findViewById<EditText>(R.id.title_input_text)
            .setCursorColor(requireContext(), appColor)
        requireView().findViewById<EditText>(R.id.protein_input_text)
            .setCursorColor(requireContext(), appColor)
        requireView().findViewById<EditText>(R.id.carbs_input_text)
            .setCursorColor(requireContext(), appColor)
        requireView().findViewById<EditText>(R.id.fat_input_text)
            .setCursorColor(requireContext(), appColor)
        requireView().findViewById<EditText>(R.id.serving_size_input_text)
            .setCursorColor(requireContext(), appColor)
        requireView().findViewById<EditText>(R.id.amount_input_text)
            .setCursorColor(requireContext(), appColor)

        requireView().findViewById<ImageButton>(R.id.options_menu_btn).imageTintList =
            ColorStateList.valueOf(appColor)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun donePressed(food: KIODietFood?) {

        // An empty amount, or exactly the text "0", stops here with an error on the field. Other
        // spellings of zero, such as "0.0", get past this check.
        if (requireView().findViewById<EditText>(R.id.amount_input_text).text!!.isEmpty() || requireView().findViewById<EditText>(
                R.id.amount_input_text
            ).text.toString() == "0"
        ) {
            requireView().findViewById<EditText>(R.id.amount_input_text).error = ""

            return
        }
        if (food != null) {

            food.name = requireView().findViewById<EditText>(R.id.title_input_text).text.toString()


            // Prefers the rounded edited value; otherwise the stored string must parse as a whole
            // number. For example, editedWeight 150.6 becomes "151", while a missing editedWeight
            // with weight "12.5" becomes "0".
            food.weight =
                (food.editedWeight?.roundToInt() ?: (food.weight ?: food.number_of_units ?: "0")
                    .toIntOrNull() ?: 0).toString()



            // Each macro follows the same rule: the edited value is rounded to the nearest whole
            // number, and a stored string is kept only when it parses as an Int.
            food.calories =
                (food.editedCalories?.roundToInt() ?: (food.calories ?: "0").toIntOrNull() ?: 0).toString()
            food.protein =
                (food.editedProtein?.roundToInt() ?: (food.protein ?: "0").toIntOrNull() ?: 0).toString()
            food.carbohydrate =
                (food.editedCarbs?.roundToInt() ?: (food.carbohydrate ?: "0").toIntOrNull() ?: 0).toString()
            food.fat =
                (food.editedFat?.roundToInt() ?: (food.fat ?: "0").toIntOrNull() ?: 0).toString()

            // The name check reads the name copied from the title field above, after the rounding
            // has already been written into food.
            if (food.name.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.title_input_text).error =
                    this@AddFoodFragment.getString(R.string.field_is_required)
                return
            } else if (food.weight.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.amount_input_text).error =
                    this@AddFoodFragment.getString(R.string.field_is_required)
                return
            }


        }
        callAddFoodApi(food)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun flagFood() {

        // Asks for confirmation first; only the Flag button leads to callFlagFoodApi.
        Extensions.showAlert(requireActivity(),
            "Flag Food",
            "Do you want to flag this food as incorrect?",
            "Flag",
            { _, _ ->
                callFlagFoodApi()
            },
            null,
            null,
            "Cancel",
            { dialog, _ -> dialog.dismiss() })
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun callFlagFoodApi() {
        // The flag button is disabled and the progress bar shown while the request runs, so a
        // second tap cannot send another flag.
        requireView().findViewById<ImageButton>(R.id.add_food_flag)?.isEnabled = false
        requireView().findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.VISIBLE
        ApiClient.flagFood(currentFood?.foodId(), object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // The screen was left before the answer came: there is nothing left to update or close.
                if (view == null) return
                requireView().findViewById<ImageButton>(R.id.add_food_flag)?.isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE

                // The OK handler both dismisses the alert and navigates back, so a successful flag
                // always ends on the previous screen.
                Extensions.showAlert(
                    requireActivity(),
                    "Flag Food",
                    "Thank you, this food has been removed from the search results and will be verified by one of the team",
                    "Ok",
                    { dialogInterface: DialogInterface, _: Int ->
                        dialogInterface.dismiss()
                        requireActivity().onBackPressed()
                    },
                    null,
                    null,
                    null,
                    null,
                )


            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                // Uses view? rather than requireView because this callback can arrive after the
                // view is destroyed. The flag button is re-enabled so the user can try again.
                view?.findViewById<ImageButton>(R.id.add_food_flag)?.isEnabled = true
                view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE

                activity?.let { Extensions.showFailureMessage(it, message) }
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun callAddFoodApi(food: KIODietFood?) {
        // The add button stays disabled from here on; on success the screen is left before it
        // could matter.
        requireView().findViewById<Button>(R.id.add_button)?.isEnabled = false
        requireView().findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.VISIBLE
        if (food != null) {
            try {
                // The safe calls skip the add when there is no current log day or meal list, and
                // the screen still goes back. An exception from the lookup or from addFood is
                // caught and printed, and the two back presses are then skipped.
                KIONutritionLogManager.shared.currentLogDay?.meals?.get(
                    selectedMealPosition
                )?.addFood(food)

                // Two back presses go back two steps, not just out of this screen.
                activity?.onBackPressed()
                activity?.onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun editOwnFood() {
        val bundle = Bundle()
        // Serialises currentFood under the same "food" key this fragment reads, and opens
        // createFoodFragment through the top nav controller.
        bundle.putString("food", Gson().toJson(currentFood))

        // with(Extensions) brings its members into scope for getActivity, topNavController and
        // the navigateTo extension.
        with(Extensions) {
            context?.let { getActivity(it) }
                ?.let { topNavController(it) }?.navigateTo(
                R.id.createFoodFragment,
                bundle = bundle
            )
        }
    }

    private fun deleteOwnFood() {
        // Asks for confirmation. Only Delete shows progress and calls ApiClient.deleteFood with
        // the food's id.
        Extensions.showAlert(
            activity = requireActivity(),
            title = "",
            message = "Delete Food?",
            positiveButtonLabel = "Delete",
            { _, _ ->
                requireView().findViewById<ProgressBar>(R.id.progress_view)?.visibility =
                    View.VISIBLE

                // The progress bar stays visible until one of the callbacks below hides it.
                ApiClient.deleteFood(currentFood?.foodId(), object : ApiHelper.ApiRequestCallback {
                    override fun onResponse(response: ApiResponse?) {
                        // The screen was left before the answer came: there is nothing left to update or close.
                        if (view == null) return
                        requireView().findViewById<ProgressBar>(R.id.progress_view)?.visibility =
                            View.GONE


                        Extensions.showAlert(
                            activity = requireActivity(),
                            title = "",
                            message = "Food deleted successfully",
                            positiveButtonLabel = "OK",
                            { p0, _ ->
                                p0.dismiss()
                                // with(Extensions) brings getActivity into scope here. Success
                                // closes the screen once.
                                with(Extensions) {
                                    context?.let { getActivity(it) }?.onBackPressed()
                                }
                            },
                            null,
                            null,
                            null,
                            null,
                        )
                    }

                    override fun onFailure(
                        code: Int?,
                        message: String?,
                        response: ApiResponse?
                    ) {
                        // As in the flag failure path, the view may be gone by now, so the
                        // progress bar is hidden only if it still exists.
                        view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility =
                            View.GONE

                        activity?.let { Extensions.showFailureMessage(it, message) }

                    }
                })
            }, negativeButtonLabel = "Cancel",
            { p, _ -> p.dismiss() }, neutralButtonLabel = null, null,
        )

    }
}
