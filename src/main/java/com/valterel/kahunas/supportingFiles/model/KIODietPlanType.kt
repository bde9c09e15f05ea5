package com.valterel.kahunas.supportingFiles.model

/** How a diet plan day is laid out: set meals, or only a total for the day. */
enum class KIODietPlanType(val value: String) {
    Meals("meals"),
    TotalForDay("total_for_day")
}
