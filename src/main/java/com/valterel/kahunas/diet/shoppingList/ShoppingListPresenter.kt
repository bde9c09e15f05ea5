/*
 * Gathers the shopping list screen's views, from the fragment's binding and from the header bound
 * inside its root. Everything is read once, at construction, so the presenter must be created
 * after the fragment has inflated its binding. Before that, every field is null.
 */
package com.valterel.kahunas.diet.shoppingList

import android.view.View
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.HeaderViewTitleBinding

/** The shopping list screen's views, from its bindings. */
class ShoppingListPresenter(controller: ShoppingListFragment) {
    private val binding = controller.binding
    /**
     * The header is looked up by id inside the root; without it, the four header buttons are null.
     */
    private val header = binding?.root?.findViewById<View>(R.id.header_view)?.let { HeaderViewTitleBinding.bind(it) }

    val cancelTextView = header?.headerCancelBtn
    val backTextView = header?.headerBackBtn
    val nextTextView = header?.headerNextBtn
    val downloadListBtn = header?.headerDownloadListBtn
    val daysRecyclerView = binding?.daysRecyclerView
    val descriptionTextView = binding?.descriptionTxt
    val dataRecyclerView = binding?.foodDataRecyclerView
    val foodAmountTitleContainer = binding?.foodAmountTitleContainer
}
