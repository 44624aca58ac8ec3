/*
 * A validated meal log entry, either free text or a catalogue meal that carries a nutrient
 * snapshot and its pinned source. The init block rejects bad input, so every instance that exists
 * keeps these rules. The derived properties then compute time and nutrients from the stored epoch
 * millis and zone.
 */
package eu.z4.core.model

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

data class LoggedMeal(
    val id: String,
    val name: String,
    val portion: String,
    val eatenAtMs: Long,
    val zoneId: String,
    val energyKcal: BigDecimal?,
    /** A catalogue meal's nutrient snapshot. */
    val nutrients: Nutrients? = null,
    /** The pinned source revision of a catalogue meal; absent when free text. */
    val source: MealSource? = null,
) {
    init {
        require(id.isNotBlank()) { "Meal id is required" }
        require(name.isNotBlank() && name.length <= MAX_TEXT) { "Meal name must be 1..$MAX_TEXT characters" }
        require(portion.length <= MAX_TEXT) { "Portion must be at most $MAX_TEXT characters" }
        // Fails on an unknown zone id.
        ZoneId.of(zoneId)
        // A signum of zero is allowed, so 0 kcal is valid, and null means the energy is unknown.
        require(energyKcal == null || (energyKcal.signum() >= 0 && energyKcal <= MAX_KCAL)) {
            "Energy must be 0..$MAX_KCAL kcal"
        }
        val snapshotKcal = nutrients?.kcal
        // The energy must equal the snapshot's kcal by compareTo, so 100 and 100.0 match even
        // though equals would differ on scale. With no snapshot, energyKcal is only range-checked.
        require(
            nutrients == null ||
                (snapshotKcal == null && energyKcal == null) ||
                (
                    snapshotKcal != null &&
                        energyKcal != null &&
                        snapshotKcal.compareTo(energyKcal) == 0
                    ),
        ) {
            "Energy must be the snapshot's energy"
        }
        require((source == null) == (nutrients == null)) {
            "A catalogue meal has both its source and its nutrients"
        }
    }

    /**
     * This is recomputed on each read from the stored zone, so the same eatenAtMs can fall on
     * different local dates in different zones.
     */
    val localDate: LocalDate
        get() = Instant.ofEpochMilli(eatenAtMs).atZone(ZoneId.of(zoneId)).toLocalDate()

    val localTime: LocalTime
        get() = Instant.ofEpochMilli(eatenAtMs).atZone(ZoneId.of(zoneId)).toLocalTime()

    /** The stored snapshot, or one holding only the meal's energy. */
    val knownNutrients: Nutrients
        get() = nutrients ?: Nutrients(energyKcal)

    companion object {
        const val MAX_TEXT = 80
        val MAX_KCAL: BigDecimal = BigDecimal("10000")
    }
}
