package com.valterel.kahunas.supportingFiles.model

/** One row of the shopping list: an amount of a food, in a unit, for a plan day. */
data class KIOShoppingFood(
    var serving_description: String? = null,
    var unit: String? = null,
    var amount: String? = null,
    var food: String? = null,
    var day_tag: String? = null,
    var original_amount: String? = null,
    var multiplier: Int = 0
)
