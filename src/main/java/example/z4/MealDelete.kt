/*
 * Per-meal deletion status, starting as in progress, with a failure flag.
 */
package example.z4

data class MealDelete(val mealId: String, val deleting: Boolean = true, val failed: Boolean = false)
