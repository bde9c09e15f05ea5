/*
 * Searches foods by name and lets the user pick one for the meal whose index arrives as
 * "selectedMealPosition". A search button sends the text to ApiClient.searchFood and parses the
 * returned array into the foods field, and the list shows one line per food. Tapping a line sends
 * that food as JSON, with the meal index, to the add food screen. Manual entry sends only the
 * index, and creating a food sends nothing. The query and results are fields of the fragment, not
 * of its view, so they outlive view recreation, and the last query is searched again when the view
 * returns.
 */
package com.valterel.kahunas.diet.dietPlan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.model.KIODietFood
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

/** Finds foods by name for the meal at "selectedMealPosition", and opens the add and create screens. */
class SearchFoodFragment : Fragment() {

    /**
     * Empty until the first search, which is what stops onViewCreated from searching again on a
     * fresh screen.
     */
    private var query = ""
    private var foods = listOf<KIODietFood>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_search_food, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Meal 0 is used when the fragment has no arguments or no index in them.
        val position = arguments?.getInt("selectedMealPosition", 0) ?: 0
        view.findViewById<Button>(R.id.search_button).setOnClickListener {
            search(view.findViewById<EditText>(R.id.search_input).text.toString())
        }
        // The list's adapter is built from this same foods list in the same order, so the tapped
        // index picks the matching food.
        view.findViewById<ListView>(R.id.results_list).setOnItemClickListener { _, _, index, _ ->
            navigate(R.id.addFoodFragment, Bundle().apply {
                putString("food", Gson().toJson(foods[index]))
                putInt("selectedMealPosition", position)
            })
        }
        view.findViewById<Button>(R.id.manual_entry_button).setOnClickListener {
            navigate(R.id.addFoodFragment, Bundle().apply { putInt("selectedMealPosition", position) })
        }
        view.findViewById<Button>(R.id.create_food_button).setOnClickListener { navigate(R.id.createFoodFragment, null) }
        // Back from the other food screens: show the results again as they now are.
        if (query.isNotEmpty()) search(query)
    }

    private fun navigate(destination: Int, bundle: Bundle?) {
        with(Extensions) { activity?.let { topNavController(it) }?.navigateTo(destination, bundle) }
    }

    private fun search(text: String) {
        // The query is kept before the request, so a search that failed is still repeated when the
        // view comes back.
        query = text
        view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.VISIBLE
        ApiClient.searchFood(text, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // A response that arrives after the view is gone is dropped, and foods keeps its
                // previous results.
                val view = view ?: return
                view.findViewById<ProgressBar>(R.id.progress_view).visibility = View.GONE
                // With a status other than 1, or data that isn't an array, the progress bar is
                // already hidden and the old list and foods stay as they were.
                val data = response?.data?.takeIf { response.status == 1 && it.isJsonArray } ?: return
                foods = Gson().fromJson(data, Array<KIODietFood>::class.java).toList()
                view.findViewById<ListView>(R.id.results_list).adapter = ArrayAdapter(
                    requireContext(), R.layout.item_spinner, foods.map { "${it.name} (${it.default_calories ?: 0}kcal)" })
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                view?.findViewById<ProgressBar>(R.id.progress_view)?.visibility = View.GONE
                activity?.let { Extensions.showFailureMessage(it, message) }
            }
        })
    }
}
