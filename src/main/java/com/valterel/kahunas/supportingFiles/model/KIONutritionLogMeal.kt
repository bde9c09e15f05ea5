package com.valterel.kahunas.supportingFiles.model

/** A meal as the client logged it. */
data class KIONutritionLogMeal(
    var title: String? = null,
    var foods: ArrayList<KIODietFood>? = arrayListOf()
) {
    /** Adds the foods after the meal's own, or puts them in their place when replace is true. */
    fun addFoods(foods: List<KIODietFood>, replace: Boolean) {
        val list = if (replace) arrayListOf() else this.foods ?: arrayListOf()
        list.addAll(foods)
        this.foods = list
    }

    fun addFood(food: KIODietFood) {
        addFoods(listOf(food), false)
    }

    companion object {
        fun initFromMeal(meal: KIODietMeal): KIONutritionLogMeal =
            KIONutritionLogMeal(meal.meal_title, ArrayList(meal.foods() ?: arrayListOf()))
    }
}
