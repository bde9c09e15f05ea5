package com.valterel.kahunas.supportingFiles.model

/** A day of a diet plan. */
data class KIODietDay(
    var diet_plan_day: String? = null,
    var type: String? = null,
    var meals_list: ArrayList<KIODietMeal>? = null,
    var selected_meals: ArrayList<KIODietMeal>? = null
) {
    /** How many of this day the shopping list buys for. */
    @Transient
    var shoppingListSelectedValue: Int = 0

    /** The totals of the day's selected meals, or of its meals when none are selected. */
    val selectedTotals: KIONutritionTotals
        get() = KIONutritionTotals.of((selected_meals ?: meals_list)?.flatMap { it.foods() ?: arrayListOf() })
}
