/*
 * Lets the user enter a food's name, macronutrients, serving size and unit, then sends it to the
 * server as a new food or as an edit of an existing one. onViewCreated picks the mode from the
 * "food" argument, applies the accent theme, sets input limits and listeners, fills the unit
 * spinner, and last copies an existing food into the fields. Text watchers keep the string
 * properties in step with the inputs. Whenever any numeric field other than calories changes, they
 * rewrite the calories field from protein, carbs and fat. donePressed validates and rereads every
 * field, then callCreateFoodApi picks editFood or createFood and navigates back on success.
 */
package com.valterel.kahunas.diet.dietPlan

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.floatOrNull
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.toShortString
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIODietFood
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.setCursorColor
import com.google.gson.Gson

/**
 * Form state is held as strings that mirror the inputs, but the view decides what is sent because
 * donePressed rereads every field before submitting.
 */
class CreateFoodFragment : Fragment() {

    /**
     * Food decoded from the "food" argument. It is non-null only in edit mode, and its id is sent
     * with the edit request.
     */
    private var currentFood: KIODietFood? = null
    /**
     * These hold the values scaled to the amount field and are set by calculateMacros;
     * editedCalories is also written by textChanged.
     */
    private var editedWeight: Float? = null
    private var editedProtein: Float? = null
    private var editedCarbs: Float? = null
    private var editedFat: Float? = null
    private var editedCalories: Float? = null
    /**
     * Set once in onViewCreated; it makes callCreateFoodApi call editFood instead of createFood.
     */
    private var isEditRequest: Boolean = false
    /**
     * Holds the float form of the amount while typing (for example "2" becomes "2.0") and the raw
     * amount text at submit.
     */
    private var number_of_units: String? = null


    /**
     * The spinner's position indexes this list, and populateFields looks up a stored serving
     * description in it, so order and spelling must match the stored descriptions for that lookup
     * to find them.
     */
    private val array = arrayListOf("g", "oz", "ml", "qty", "cups", "tsp", "tbsp")

    /**
     * Assigned by the title watcher and again in donePressed before any request; because it is
     * lateinit, reading it before then throws.
     */
    lateinit var name: String
    /**
     * Each holds the latest text of its input, kept by textChanged and overwritten in donePressed.
     * calculateCalories and calculateMacros parse these and treat null or unparsable text as 0.
     */
    var calories: String? = null
    var protein: String? = null
    var carbohydrate: String? = null
    var fat: String? = null
    var serving_description: String? = null
    var weight: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_food, container, false)
    }

    /**
     * Order matters. setTargets attaches the text watchers before populateFields calls setText, so
     * loading an existing food runs through textChanged. setupWeightUnit must fill the spinner
     * before populateFields selects the stored unit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // update view with food information if this is a modification request
        if (arguments != null && arguments?.containsKey("food") == true) {

            // The argument is a JSON string of a KIODietFood. The save button replaces the add
            // button, though both call donePressed.
            currentFood = Gson().fromJson(arguments?.getString("food"), KIODietFood::class.java)
            view?.findViewById<Button>(R.id.save_edit_button)?.isVisible = true
            view?.findViewById<Button>(R.id.add_button)?.isVisible = false

            isEditRequest = true
        } else {
            view?.findViewById<Button>(R.id.save_edit_button)?.isVisible = false
            view?.findViewById<Button>(R.id.add_button)?.isVisible = true
            isEditRequest = false
        }
        this.setTheme()
        setTargets()

        setupWeightUnit()

        // Trace: setting calories stores the loaded value, then setting protein makes textChanged
        // rewrite the calories field from protein alone. Carbs and fat do the same, so the loaded
        // calories end as round(4p + 4c + 9f) rather than the stored value.
        populateFields()
    }

    /**
     * Fills the unit spinner and copies the chosen unit into serving_description and into the unit
     * label beside the amount field.
     */
    private fun setupWeightUnit() {

        val spinner = view?.findViewById<Spinner>(R.id.serving_spinner)

        // Initialize adapter to fill the spinner, this will be a list of possible weight units
        spinner?.adapter = context?.let {
            // The adapter is built only when the fragment has a context; otherwise the spinner
            // gets a null adapter.
            ArrayAdapter(
                it,
                R.layout.item_spinner,
                array
            )
        }

        // Wait for the user to select a weight unit
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A unit is selected
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // Access the specific item by its position and assign to serving_description variable
                this@CreateFoodFragment.serving_description = array[position]

                // Set the unit text for the food
                view?.findViewById<TextView>(R.id.amount_unit_text_view)?.text = this@CreateFoodFragment.serving_description ?: ""
            }

            // Nothing happens when the selection clears, so serving_description keeps its last
            // unit.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Select the first unit initially
        spinner?.setSelection(0)
    }

    /**
     * Sets input limits, button actions and the text watchers that feed textChanged. It must run
     * before populateFields so that loaded values pass through those watchers.
     */
    private fun setTargets() {

        // Limit the number of decimal places accepted by each numeric field
        view?.findViewById<EditText>(R.id.calories_input_text)?.let {
            // Macro and calorie fields allow one decimal place; serving size and amount allow two.
            Extensions.addDecimalLimiter(it, 1)
        }

        view?.findViewById<EditText>(R.id.protein_input_text)?.let {
            Extensions.addDecimalLimiter(it, 1)
        }

        view?.findViewById<EditText>(R.id.carbs_input_text)?.let {
            Extensions.addDecimalLimiter(it, 1)
        }
        view?.findViewById<EditText>(R.id.fat_input_text)?.let {
            Extensions.addDecimalLimiter(it, 1)
        }
        view?.findViewById<EditText>(R.id.serving_size_input_text)?.let {
            Extensions.addDecimalLimiter(it, 2)
        }
        view?.findViewById<EditText>(R.id.amount_input_text)?.let {
            Extensions.addDecimalLimiter(it, 2)
        }

        // Cancel leaves without saving by popping the top navigation back stack.
        view?.findViewById<Button>(R.id.cancel_button)?.setOnClickListener {
            this.context?.let { context ->
                Extensions.getActivity(context)?.let { activity ->
                    Extensions.topNavController(activity)?.popBackStack()
                }
            }
        }

        // Both buttons submit, and isEditRequest, not the button pressed, selects the API call.
        view?.findViewById<Button>(R.id.add_button)?.setOnClickListener {
            donePressed()
        }
        view?.findViewById<Button>(R.id.save_edit_button)?.setOnClickListener {
            donePressed()
        }
        view?.findViewById<EditText>(R.id.title_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Keeps name equal to the title text; donePressed reads the field again
                    // anyway.
                    this@CreateFoodFragment.name = s.toString()
                }

            })

        // Each numeric watcher passes its own field to textChanged, which tells the fields apart
        // by comparing the instance with findViewById results.
        this.view?.findViewById<EditText>(R.id.calories_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // When textChanged writes a computed value into this field, this watcher fires
                    // again. textChanged skips the recompute for the calories field, which stops
                    // the loop.
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.calories_input_text)!!, s.toString())
                }

            })

        this.view?.findViewById<EditText>(R.id.protein_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.protein_input_text)!!, s.toString())
                }

            })
        this.view?.findViewById<EditText>(R.id.carbs_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.carbs_input_text)!!, s.toString())
                }

            })
        this.view?.findViewById<EditText>(R.id.fat_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.fat_input_text)!!, s.toString())
                }

            })

        this.view?.findViewById<EditText>(R.id.serving_size_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.serving_size_input_text)!!, s.toString())
                }

            })

        // Amount changes go through changeAmount, which scales the macros against the serving
        // size.
        this.view?.findViewById<EditText>(R.id.amount_input_text)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    textChanged(this@CreateFoodFragment.view?.findViewById(R.id.amount_input_text)!!, s.toString())

                }

            })
    }

    /**
     * Copies an existing food into the inputs. In create mode it returns at once and leaves the
     * fields empty.
     */
    private fun populateFields() {
        if (this.currentFood == null) return
        this.view?.findViewById<EditText>(R.id.title_input_text)?.setText(this.currentFood?.getName())
        this.view?.findViewById<EditText>(R.id.calories_input_text)?.setText(this.currentFood?.getDefault_calories())
        this.view?.findViewById<EditText>(R.id.protein_input_text)?.setText(this.currentFood?.getDefault_protein())
        this.view?.findViewById<EditText>(R.id.carbs_input_text)?.setText(this.currentFood?.getDefault_carbohydrate())
        this.view?.findViewById<EditText>(R.id.fat_input_text)?.setText(this.currentFood?.getDefault_fat())
        this.view?.findViewById<TextView>(R.id.amount_unit_text_view)?.text =
            this.currentFood?.getServing_description()
        // Here weight is still null because serving size is set on the next line. calculateMacros
        // therefore divides by number_of_units, which equals the new amount, so the edited macros
        // come out equal to the stored ones.
        this.view?.findViewById<EditText>(R.id.amount_input_text)?.setText(this.currentFood?.getNumber_of_units())
        view?.findViewById<EditText>(R.id.serving_size_input_text)?.setText(this.currentFood?.getMetric_serving_amount())


        // Selecting the stored unit makes the spinner listener overwrite the unit label and
        // serving_description with the matching array entry.
        val customServing = this.currentFood?.getServing_description()

        if (customServing != null) {
            // Find the index of the given value in the list
            val index = array.indexOf(customServing)

            view?.findViewById<Spinner>(R.id.serving_spinner)?.setSelection(index)
        }
    }

    /**
     * Validates and collects the form, then submits it in the mode chosen in onViewCreated.
     */
    private fun donePressed() {

        // Rejects an empty amount or the exact text "0"; other zero spellings such as "0.0" pass
        // this check.
        if (this.view?.findViewById<EditText>(R.id.amount_input_text)?.text?.isEmpty() == true || this.view?.findViewById<EditText>(
                R.id.amount_input_text
            )?.text?.toString() == "0"
        ) {
            // The empty error string marks the field without showing a message.
            this.view?.findViewById<EditText>(R.id.amount_input_text)?.setError("")
            return
        }

        // The unit is read from the label, which holds either the spinner choice or the loaded
        // food's description.
        this.serving_description =
            (this.view?.findViewById<TextView>(R.id.amount_unit_text_view)?.text.toString())
        this.name = (this.view?.findViewById<EditText>(R.id.title_input_text)?.text.toString())
        this.weight = (this.view?.findViewById<EditText>(R.id.serving_size_input_text)?.text.toString())
        this.calories = (this.view?.findViewById<EditText>(R.id.calories_input_text)?.text.toString())
        this.protein = (this.view?.findViewById<EditText>(R.id.protein_input_text)?.text.toString())
        this.carbohydrate = (this.view?.findViewById<EditText>(R.id.carbs_input_text)?.text.toString())
        this.fat = (this.view?.findViewById<EditText>(R.id.fat_input_text)?.text.toString())


        // The title must be non-empty, though whitespace-only names pass.
        if (this.name.isEmpty()) {
            this.view?.findViewById<EditText>(R.id.title_input_text)?.error = getString(R.string.field_is_required)
            return
        }

        if (this.view?.findViewById<EditText>(R.id.amount_input_text)?.text.isNullOrEmpty()) {
            this.view?.findViewById<EditText>(R.id.amount_input_text)?.error =
                getString(R.string.field_is_required)
            return
        }
        // The amount is sent as the raw typed text, not the float form that textChanged stores.
        this.number_of_units =
            (this.view?.findViewById<EditText>(R.id.amount_input_text)?.text.toString())

        callCreateFoodApi(this.isEditRequest)
    }

    /**
     * Shows the progress bar, then sends the form. Both callbacks hide the bar again and touch the
     * UI only through view? and activity?, so a detached fragment shows nothing.
     */
    private fun callCreateFoodApi(isEditRequest: Boolean) {
        // The barcode is optional; a missing argument is sent as an empty string.
        val barCode = arguments?.getString("barcode") ?: ""
        view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.VISIBLE
        if (isEditRequest) {// here to edit

            // foodId falls back to an empty string when currentFood is null.
            ApiClient.editFood(currentFood?.foodId() ?: "", name, calories, protein, carbohydrate, fat, weight, serving_description, number_of_units, barCode, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    try {
                        view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE
                        // Status 1 is the only value treated as success; any other status shows
                        // the server's message.
                        if (response?.status == 1) {
                            activity?.let {
                                showAlert(it, "", "Food saved successfully", "Ok", { dialog, _ ->
                                    dialog.dismiss()
                                    this@CreateFoodFragment.context?.let {
                                        Extensions.getActivity(it)?.let {
                                            // After an edit, goes back to searchFoodFragment and
                                            // keeps it on the stack, since inclusive is false.
                                            Extensions.topNavController(it)?.popBackStack(R.id.searchFoodFragment, false)
                                        }
                                    }
                                })
                            }
                        } else {
                            view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE

                            activity?.let {
                                Extensions.showFailureMessage(it, response?.message)
                            }
                        }
                    } catch (ex: Exception) {
                        // Exceptions thrown while updating the UI are printed and otherwise
                        // ignored.
                        ex.printStackTrace()
                    }

                }
                // When the request fails, the error text passed to the callback is shown.
                override fun onFailure(code: Int?, error: String?, response: ApiResponse?) {
                    view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE
                    activity?.let {
                        Extensions.showFailureMessage(it, error)
                    }
                }
            })

        } else {
            ApiClient.createFood(name, calories, protein, carbohydrate, fat, weight, serving_description, number_of_units, barCode, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    try {
                        view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE
                        if (response?.status == 1) {
                            activity?.let {
                                showAlert(it, "", "Food Created successfully", "Ok", { dialog, _ ->
                                    dialog.dismiss()
                                    this@CreateFoodFragment.context?.let {
                                        Extensions.getActivity(it)?.let {
                                            // After creating a food, pops only this screen.
                                            Extensions.topNavController(it)?.popBackStack()
                                        }
                                    }
                                })
                            }
                        } else {
                            activity?.let {
                                Extensions.showFailureMessage(it, response?.message)
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                override fun onFailure(code: Int?, error: String?, response: ApiResponse?) {
                    view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE
                    activity?.let {
                        Extensions.showFailureMessage(it, error)
                    }
                }
            })
        }

    }

    /**
     * Stores the edited field's text in its property. Unless the calories field itself changed, it
     * then recomputes and rewrites the calories field.
     */
    fun textChanged(textField: EditText, updatedText: String) {

        if (textField == this.view?.findViewById<EditText>(R.id.calories_input_text)) {
            this.calories = updatedText
        } else if (textField == this.view?.findViewById<EditText>(R.id.protein_input_text)) {
            this.protein = updatedText
        } else if (textField == this.view?.findViewById<EditText>(R.id.carbs_input_text)) {
            this.carbohydrate = updatedText
        } else if (textField == this.view?.findViewById<EditText>(R.id.fat_input_text)) {
            this.fat = updatedText
        } else if (textField == this.view?.findViewById<EditText>(R.id.serving_size_input_text)) {
            this.weight = updatedText
        } else if (textField == this.view?.findViewById<EditText>(R.id.amount_input_text)) {
            // Text that floatOrNull cannot parse leaves number_of_units and the scaled macros as
            // they were.
            updatedText.floatOrNull()?.let {
                this.number_of_units = "${it}"
                changeAmount(it)
            }
        }

        // Example: protein 20, carbs 30 and fat 10 give 80 + 120 + 90 = 290, which becomes the new
        // calories text. This also replaces the scaled editedCalories that changeAmount just set.
        if (textField != this.view?.findViewById<EditText>(R.id.calories_input_text)) {
            this.editedCalories = calculateCalories()
            this.view?.findViewById<EditText>(R.id.calories_input_text)?.setText(toShortString(calculateCalories()))
        }
    }

    /**
     * Uses 4 kcal per gram of protein and carbohydrate and 9 per gram of fat on the unscaled
     * properties, rounded to a whole number. Missing or unparsable values count as 0.
     */
    private fun calculateCalories(): Float {
        val protein = (protein?.floatOrNull() ?: 0f) * 4
        val carbs = (carbohydrate?.floatOrNull() ?: 0f) * 4
        val fat = (fat?.floatOrNull() ?: 0f) * 9
        val totalEnergy = protein + carbs + fat
        return kotlin.math.round(totalEnergy)
    }

    /**
     * Stores the new amount as the scaling target, then rescales the macros.
     */
    private fun changeAmount(newAmount: Float) {
        this.editedWeight = newAmount
        calculateMacros()
    }

    /**
     * Scales protein, carbs and fat from the base weight to editedWeight. Example: base 100,
     * amount 150, protein 20, carbs 10 and fat 4 give 30, 15 and 6, and editedCalories becomes
     * round(120 + 60 + 54) = 234.
     */
    private fun calculateMacros() {
        // Uses the serving size text whenever weight is non-null, even if empty. It falls back to
        // number_of_units only while weight is still null, and unparsable text counts as 0.
        val weight =
            (this.weight ?: this.number_of_units)?.floatOrNull() ?: 0f
        val protein = protein?.floatOrNull() ?: 0f
        val carbs = carbohydrate?.floatOrNull() ?: 0f
        val fat = fat?.floatOrNull() ?: 0f
        val newWt = editedWeight ?: 0f

        editedProtein = (protein * newWt) / weight
        editedCarbs = (carbs * newWt) / weight
        editedFat = (fat * newWt) / weight

        this.editedCalories = run {
            val totalEnergy = ((editedProtein ?: 0f) * 4) + ((editedCarbs ?: 0f) * 4) + ((editedFat ?: 0f) * 9)
            kotlin.math.round(totalEnergy)
        }
    }
    /**
     * Applies the theme accent color to the buttons and cursors; with no accent color, the
     * layout's own styling stays.
     */
    fun setTheme() {
        val accentColor = KIOThemeManager.shared.accentColor()
        if (accentColor != null) {
            this.view?.findViewById<Button>(R.id.cancel_button)?.setTextColor(accentColor)
            val tintList = ColorStateList.valueOf(accentColor)
            this.view?.findViewById<Button>(R.id.add_button)?.backgroundTintList = tintList
            this.view?.findViewById<Button>(R.id.save_edit_button)?.backgroundTintList = tintList

            // requireContext needs the fragment to be attached, which holds when this runs from
            // onViewCreated.
            this.view?.findViewById<EditText>(R.id.title_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)

            this.view?.findViewById<EditText>(R.id.protein_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)
            this.view?.findViewById<EditText>(R.id.carbs_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)
            this.view?.findViewById<EditText>(R.id.fat_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)
            this.view?.findViewById<EditText>(R.id.serving_size_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)
            this.view?.findViewById<EditText>(R.id.amount_input_text)
                ?.setCursorColor(this.requireContext(), accentColor)

        }
    }
}
