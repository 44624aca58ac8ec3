/*
 * One recorded drink, checked on construction; its local date comes from its instant and zone.
 */
package eu.z4.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class WaterEvent(
    val id: String, val millilitres: Int, val drankAtMs: Long,
    val zoneId: String, val revision: Long = 0,
) {
    init {
        require(id.isNotBlank()); require(revision >= 0)
        require(millilitres in 1..MAX_ML) { "Water amount must be 1..$MAX_ML ml" }
        // Called only so that an unknown zone id throws.
        ZoneId.of(zoneId)
    }
    val localDate: LocalDate
        get() = Instant.ofEpochMilli(drankAtMs).atZone(ZoneId.of(zoneId)).toLocalDate()
    companion object { const val MAX_ML = 3000 }
}
