package example.z4.data

import eu.z4.core.model.LoggedMeal

/** Meals and a count of rows that could not be returned as a `LoggedMeal`. */
data class MealRows(val meals: List<LoggedMeal>, val unreadable: Int)
