/*
 * Pairs a food revision with an amount; init rejects notes over 80 characters.
 */
package eu.z4.core.model

/** One food reference with an amount and an optional note of at most 80 characters. */
data class IngredientLine(
    val food: FoodRef,
    val amount: Amount,
    val note: String = "",
) {
  init {
    require(note.length <= 80)
  }
}
