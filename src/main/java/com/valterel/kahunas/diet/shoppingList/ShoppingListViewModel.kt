package com.valterel.kahunas.diet.shoppingList

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.diet.dietPlan.KIONutritionLogManager
import com.valterel.kahunas.supportingFiles.model.KIODietPlan

/** Holds the plan that the diet plan screen loaded. */
class ShoppingListViewModel : ViewModel() {
    var currentDietPlan: KIODietPlan? = KIONutritionLogManager.shared.currentDietPlan
}
