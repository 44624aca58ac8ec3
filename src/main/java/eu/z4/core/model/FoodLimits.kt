/*
 * Holds the shared caps used by validation. Gram and kcal caps are `BigDecimal`, so comparing them
 * with nutrient values is exact. Counts and text lengths are `Int`.
 */
package eu.z4.core.model

import java.math.BigDecimal

public object FoodLimits {
    public val MAX_GRAMS: BigDecimal = BigDecimal("20000")
    public val MAX_SERVINGS: BigDecimal = BigDecimal("100")
    public const val MAX_PORTIONS: Int = 12
    public val MAX_KCAL_PER_100G: BigDecimal = BigDecimal("900")
    public val MAX_GRAMS_PER_100G: BigDecimal = BigDecimal("100")
    public const val MAX_INGREDIENTS: Int = 60
    public const val MAX_STEPS: Int = 40
    public const val MAX_NAME: Int = 80
    public const val MAX_TEXT: Int = 2000

}
