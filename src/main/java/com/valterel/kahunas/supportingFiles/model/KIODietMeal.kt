package com.valterel.kahunas.supportingFiles.model

/** A meal of a plan day, with the meals the coach allows in its place. */
data class KIODietMeal(
    var meal_title: String? = null,
    var food_list: ArrayList<KIODietFood>? = null,
    var alternatives: ArrayList<KIODietMeal>? = null
) {
    fun foods(): ArrayList<KIODietFood>? = food_list
}
