/*
 * Maps each event to a row of prompt_events, with rowId assigned by the database when it is left
 * at 0, and indexes on occurrence and atMs for lookups by occurrence and by time.
 */
package example.z4.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One recorded outcome for one occurrence of a schedule on one date. */
@Entity(
    tableName = "prompt_events",
    indices = [
        Index(value = ["occurrence"]),
        Index(value = ["atMs"]),
    ],
)
data class PromptEventEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    /** Schedule occurrence id. */
    val occurrence: String,
    val scheduleId: String,
    /** The schedule's logical date. */
    val date: String,
    /** Epoch ms of the event itself. */
    val atMs: Long,
    /** Name of the outcome. */
    val outcome: String,
)
