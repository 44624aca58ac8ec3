/*
 * Checks that the pinned revision exists with a matching hash and retained audio, without reading
 * the file.
 */
package example.z4.mentalization

import eu.z4.core.model.RecordingPin

suspend fun RecordingLibrary.retainedRevision(pin: RecordingPin): Boolean {
    val revision = pin.revision ?: return false
    val row = dao.revision(pin.id, revision) ?: return false
    return row.sha256 == pin.sha256 && row.audioRetained
}
