package com.valterel.kahunas.supportingFiles.model

/** A client's nutrition log for one date, started from a plan day. */
data class KIONutritionLogDay(
    var id: String? = null,
    var date: String? = null,
    var dietPlanDay: String? = null,
    var meals: ArrayList<KIONutritionLogMeal>? = null,
    var totals: KIONutritionTotals? = null
) {
    /** The plan day; a different plan day starts the meals afresh from its meals. */
    var data: KIODietDay? = null
        set(value) {
            field = value
            if (meals == null || value?.diet_plan_day != dietPlanDay) {
                meals = value?.meals_list?.mapTo(ArrayList()) { KIONutritionLogMeal.initFromMeal(it) }
                calculateTotals()
            }
            dietPlanDay = value?.diet_plan_day
        }

    fun calculateTotals() {
        totals = KIONutritionTotals.of(meals?.flatMap { it.foods ?: arrayListOf() })
    }

    fun addMeal() {
        val list = meals ?: arrayListOf()
        list.add(KIONutritionLogMeal("Meal ${list.size + 1}"))
        meals = list
    }
}
