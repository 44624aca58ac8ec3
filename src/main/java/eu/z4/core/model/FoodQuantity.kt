/*
 * Holds a positive amount in grams or millilitres and converts it to exact grams, multiplying
 * volumes by their density.
 */
package eu.z4.core.model

import java.math.BigDecimal

/** A positive food amount in grams or millilitres. */
data class FoodQuantity(
  val amount: BigDecimal,
  val unit: QuantityUnit,
  /** Required only for [QuantityUnit.MILLILITRE]. */
  val gramsPerMl: BigDecimal? = null,
) {
  init {
    require(amount.signum() > 0)
    require(gramsPerMl == null || gramsPerMl.signum() > 0)
  }

  /** Exact grams; a volume without a density has no grams at all. */
  fun inGrams(): BigDecimal =
      when (unit) {
        QuantityUnit.GRAM -> amount
        // For example, 250 ml at 1.03 g/ml gives 257.50; without a density this throws
        // IllegalArgumentException rather than assuming one.
        QuantityUnit.MILLILITRE ->
            amount.multiply(
                requireNotNull(gramsPerMl) { "Volume needs an explicit density in g/ml" }
            )
      }
}
