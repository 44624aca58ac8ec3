/*
 * Holds optional nutrient amounts and combines them: scale multiplies each known field by one
 * factor, and plus adds two values field by field, so the calculator can build totals from per-100
 * g figures, with unknown fields staying null through both.
 */
package eu.z4.core.model

import java.math.BigDecimal

/**
 * Nutrient values for a quantity, in metric units. Nullable because sources differ in
 * coverage: a fact a source does not declare is **unknown**, not zero (an unknown
 * protein is never read as 0 g).
 */
data class Nutrients(
    val kcal: BigDecimal? = null,
    val proteinG: BigDecimal? = null,
    val carbohydrateG: BigDecimal? = null,
    val fatG: BigDecimal? = null,
    val fibreG: BigDecimal? = null,
) {
    init {
        val all = listOf(kcal, proteinG, carbohydrateG, fatG, fibreG)
        // Every known amount must be zero or positive, otherwise construction throws
        // IllegalArgumentException.
        require(all.all { it == null || it.signum() >= 0 })
    }

    /** This many [factor]s of the nutrients — used for both per-100 g and per-portion. */
    fun scale(factor: BigDecimal): Nutrients {
        require(factor.signum() >= 0)
        // Null stays null; e.g. 200 kcal scaled by 1.5 gives 300 kcal.
        fun BigDecimal?.scaled() = this?.times(factor)
        return Nutrients(kcal.scaled(), proteinG.scaled(), carbohydrateG.scaled(), fatG.scaled(), fibreG.scaled())
    }

    /** Sums field-wise; a field stays unknown if either side is unknown (no invented 0). */
    operator fun plus(other: Nutrients): Nutrients {
        // E.g. 10 g plus 5 g gives 15 g, but 10 g plus null gives null.
        fun sum(a: BigDecimal?, b: BigDecimal?) = if (a != null && b != null) a + b else null
        return Nutrients(
            sum(kcal, other.kcal),
            sum(proteinG, other.proteinG),
            sum(carbohydrateG, other.carbohydrateG),
            sum(fatG, other.fatG),
            sum(fibreG, other.fibreG),
        )
    }
}
