/*
 * Sums calories and macros over foods through of, which reads each food's plain text fields, not
 * its default_ or edited values.
 */
package com.valterel.kahunas.supportingFiles.model

/** Calories and macros added up over foods. */
data class KIONutritionTotals(
    var calories: Float? = null,
    var protein: Float? = null,
    var carbohydrate: Float? = null,
    var fat: Float? = null
) {
    companion object {
        fun of(foods: List<KIODietFood>?): KIONutritionTotals {
            val list = foods ?: emptyList()
            // A null list gives 0 for each total, and text that is not a number counts as 0.
            fun sum(value: (KIODietFood) -> String?) = list.sumOf { value(it)?.toDoubleOrNull() ?: 0.0 }.toFloat()
            return KIONutritionTotals(sum { it.calories }, sum { it.protein }, sum { it.carbohydrate }, sum { it.fat })
        }
    }
}
