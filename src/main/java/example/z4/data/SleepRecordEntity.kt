/*
 * Holds one sleep record: bedtime and wake millisecond times, each with its own zone, and an
 * optional quality.
 */
package example.z4.data

data class SleepRecordEntity(
    val id: String,
    val revision: Long,
    val bedtimeAtMs: Long,
    val wakeAtMs: Long,
    val bedtimeZoneId: String,
    val wakeZoneId: String,
    val quality: Int?,
    val notes: String
)
