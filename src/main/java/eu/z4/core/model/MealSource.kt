/*
 * Pins a log entry to one catalogue food or recipe at a revision of at least 1. Construction
 * enforces that a food carries an amount and no servings, and a recipe carries servings above
 * zero, capped by FoodLimits.MAX_SERVINGS, and no amount.
 */
package eu.z4.core.model

import java.math.BigDecimal

/**
 * The exactly pinned catalogue source of one log entry.
 */
data class MealSource(
    val kind: CatalogueKind,
    val id: String,
    val revision: Int,
    /** What was eaten; present iff the source is a food. */
    val amount: Amount? = null,
    /** Servings of the recipe; present iff the source is a recipe. */
    val servings: BigDecimal? = null,
) {
    init {
        require(FoodIds.valid(id) && revision >= 1)
        require(
            (kind == CatalogueKind.FOOD) == (amount != null) &&
                (kind == CatalogueKind.RECIPE) == (servings != null),
        ) {
            "A food has an amount; a recipe has servings"
        }
        require(servings == null || servings.signum() > 0 && servings <= FoodLimits.MAX_SERVINGS)
    }
}
