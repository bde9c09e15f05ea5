/*
 * Hosts the shopping list screen. It inflates the view binding and then hands it, with the
 * fragment's view model, to a ShoppingListProvider that does the work. The binding is public
 * because ShoppingListPresenter reads it from the fragment. Both the binding and the provider
 * exist only while the view does.
 */
package com.valterel.kahunas.diet.shoppingList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valterel.kahunas.databinding.FragmentShoppingListBinding

/** The shopping list of the loaded diet plan. */
class ShoppingListFragment : Fragment() {

    var binding: FragmentShoppingListBinding? = null
    private var provider: ShoppingListProvider? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set before onViewCreated builds the provider, which needs the inflated views.
        binding = FragmentShoppingListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives the view being recreated.
        provider = ShoppingListProvider(this, ViewModelProvider(this).get(ShoppingListViewModel::class.java))
    }

    override fun onDestroyView() {
        // Cleared so nothing keeps the destroyed view alive.
        provider = null
        binding = null
        super.onDestroyView()
    }
}
