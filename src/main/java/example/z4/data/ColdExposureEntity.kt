/*
 * Room row for the cold_events table, one record per cold exposure with start, elapsed time and
 * outcome; startedAtMs is indexed for queries that filter or sort by start.
 */
package example.z4.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cold_events",
    indices = [Index("startedAtMs")],
)
data class ColdExposureEntity(
    @PrimaryKey val id: String,
    val revision: Long,
    val type: String,
    val startedAtMs: Long,
    val zoneId: String,
    val elapsedMs: Long,
    /** Null when the temperature is not known. */
    val temperatureC: String?,
    val notes: String,
    val outcome: String,
    val sessionId: String?,
    val endedAtMs: Long?,
    val phaseId: String?,
    val attempt: Int?,
)
