/*
 * Writes a batch of imported recordings into the library, one row per recording. Each row takes
 * its metadata from the Recording, builds a hash-based file name from the source file's extension,
 * and carries user state over from the existing row with the same id. That same row then feeds a
 * revision record and the audio restore call.
 */
package example.z4.mentalization

import eu.z4.core.model.ImportDecision
import eu.z4.core.model.Recording
import java.io.File

/**
 * Every row in one call gets the same importedAtMs from nowMs, and existing is looked up by
 * recording id.
 */
internal suspend fun commitRecordings(
    library: RecordingLibrary,
    changing: List<Triple<Recording, File, ImportDecision>>,
    existing: Map<String, RecordingEntity>,
    nowMs: Long,
) {
    // Test hook that runs before any row is saved.
    RecordingLibrary.failBeforeSaveForTest?.invoke()
    for ((recording, file, decision) in changing) {
        // With no previous row, favourite is false, positionMs is 0 and lastPlayedAtMs is null.
        val previous = existing[recording.id]
        // Example: a previous positionMs of 90000 is kept for a non-upgrade import but becomes 0
        // for ImportDecision.Upgrade. With sha256 ab12 and talk.mp3, fileName becomes ab12.mp3.
        val row =
            RecordingEntity(
                id = recording.id,
                revision = recording.revision,
                title = recording.title,
                description = recording.description,
                language = recording.language,
                category = recording.category,
                durationMs = recording.durationMs,
                sha256 = recording.sha256,
                bytes = recording.bytes,
                source = recording.source.name,
                fileName = recording.sha256 + "." + file.extension,
                importedAtMs = nowMs,
                favourite = previous?.favourite ?: false,
                // An upgrade starts playback from the beginning; other imports keep the saved position.
                positionMs = if (decision !is ImportDecision.Upgrade) previous?.positionMs ?: 0L else 0L,
                lastPlayedAtMs = previous?.lastPlayedAtMs,
            )
        // The revision entry is built from this same row, and restoreRevisionAudio gets
        // row.fileName, so all three calls use the same stored name.
        library.dao.save(row)
        library.dao.insertRevision(RecordingRevisionEntity.of(row))
        library.dao.restoreRevisionAudio(
            recording.id,
            recording.revision,
            recording.sha256,
            row.fileName,
        )
    }
}
