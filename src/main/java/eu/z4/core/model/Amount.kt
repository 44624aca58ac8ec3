/*
 * A meal quantity: grams, millilitres, or a count of a named portion, all as BigDecimal.
 */
package eu.z4.core.model

import java.math.BigDecimal

sealed interface Amount {
    data class Weight(val grams: BigDecimal) : Amount
    data class Volume(val millilitres: BigDecimal) : Amount
    data class Portion(val name: String, val count: BigDecimal) : Amount
}
