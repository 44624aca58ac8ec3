/*
 * Holds one stored recording row, with playback state beside the recording's own fields, and
 * rebuilds a Recording from it.
 */
package example.z4.mentalization

import eu.z4.core.model.Recording
import eu.z4.core.model.RecordingSource

data class RecordingEntity(val id: String, val revision: Int, val title: String, val description: String, val language: String, val category: String, val durationMs: Long, val sha256: String, val bytes: Long, val source: String, val fileName: String, val importedAtMs: Long, val favourite: Boolean = false, val positionMs: Long = 0L, val lastPlayedAtMs: Long? = null) {
    /**
     * Favourite, position and last-played are dropped; valueOf throws IllegalArgumentException
     * unless source exactly matches a RecordingSource constant name.
     */
    fun recording() = Recording(id, revision, title, description, language, category, durationMs, sha256, bytes, RecordingSource.valueOf(source))
}
