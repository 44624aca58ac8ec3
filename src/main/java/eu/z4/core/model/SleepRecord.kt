/*
 * Checks one night's sleep window when it is built, then derives its length and the calendar night
 * it belongs to; a bedtime of 23:30 files it under that evening's date even though waking falls on
 * the next day.
 */
package eu.z4.core.model

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * One night's sleep window, from bedtime to wake, with an optional quality rating from 1 to 5.
 */
data class SleepRecord(
    val id: String,
    val revision: Long = 0,
    val bedtimeAtMs: Long,
    val wakeAtMs: Long,
    val bedtimeZoneId: String,
    val wakeZoneId: String = bedtimeZoneId,
    val quality: Int? = null,
    val notes: String = "",
) {
    /**
     * Any invalid field throws when the record is built, so every existing instance meets these
     * rules.
     */
    init {
        require(id.isNotBlank() && id.length <= 100)
        require(revision >= 0)
        // A strict comparison, so a zero-length window is rejected and duration is always
        // positive.
        require(wakeAtMs > bedtimeAtMs)
        // ZoneId.of throws for an unknown zone id.
        ZoneId.of(bedtimeZoneId)
        ZoneId.of(wakeZoneId)
        require(quality == null || quality in 1..5)
        require(notes.length <= 2000)
    }

    /** Time from bedtime to wake. */
    val duration: Duration get() = Duration.between(Instant.ofEpochMilli(bedtimeAtMs), Instant.ofEpochMilli(wakeAtMs))

    /** The night this belongs to: the date of the bedtime in the bedtime's zone. */
    val night: LocalDate get() = Instant.ofEpochMilli(bedtimeAtMs).atZone(ZoneId.of(bedtimeZoneId)).toLocalDate()
}
