/*
 * Holds a recipe whose constructor rejects out-of-range fields, so every instance that exists
 * meets these bounds. Its id and revision together form a reference to that exact revision.
 */
package eu.z4.core.model

import java.math.BigDecimal

/**
 * A named, revisioned set of ingredient lines with a stated
 * yield.
 */
data class Recipe(
    val id: String,
    val revision: Int,
    val kind: RecipeKind,
    val title: String,
    val ingredients: List<IngredientLine>,
    val yieldServings: BigDecimal,
    val yieldGrams: BigDecimal? = null,
    val yieldMl: BigDecimal? = null,
    val steps: List<String> = emptyList(),
) {
    /**
     * Any failed check throws IllegalArgumentException, so copy() with bad values fails as well.
     */
    init {
        require(FoodIds.valid(id)) { "Invalid recipe id" }
        require(revision >= 1)
        require(title.isNotBlank() && title.length <= FoodLimits.MAX_NAME)
        require(ingredients.size in 1..FoodLimits.MAX_INGREDIENTS) { "A recipe has 1–60 ingredients" }
        require(yieldServings.signum() > 0 && yieldServings <= FoodLimits.MAX_SERVINGS) {
            "Yield is above 0 and at most ${FoodLimits.MAX_SERVINGS} servings"
        }
        // The optional yields may be absent, but when present they must be positive and within the
        // cap.
        require(yieldGrams == null || (yieldGrams.signum() > 0 && yieldGrams <= FoodLimits.MAX_GRAMS))
        require(yieldMl == null || (yieldMl.signum() > 0 && yieldMl <= FoodLimits.MAX_GRAMS))
        require(steps.size <= FoodLimits.MAX_STEPS && steps.all { it.isNotBlank() && it.length <= FoodLimits.MAX_TEXT })
    }

    val ref: RecipeRef get() = RecipeRef(id, revision)
}
