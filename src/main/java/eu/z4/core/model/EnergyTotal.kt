package eu.z4.core.model

import java.math.BigDecimal

/**
 * Total energy for a day or range, stated honestly.
 *
 * [knownKcal] sums only meals that carry a value; [unknownMeals] counts the
 * rest.
 */
data class EnergyTotal(
    val knownKcal: BigDecimal,
    val knownMeals: Int,
    val unknownMeals: Int,
) {
    /** True when at least one meal contributed energy. */
    val hasAnyValue: Boolean get() = knownMeals > 0

    /** True when some meals had no energy value — the total is partial. */
    val partial: Boolean get() = unknownMeals > 0
}
