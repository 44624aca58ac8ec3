/*
 * Snapshots a recording's metadata at one revision by copying every field of a RecordingEntity
 * through of(). Each snapshot starts with its audio retained, because audioRemovedAtMs defaults to
 * null.
 */
package example.z4.mentalization

/**
 * One revision of a recording's metadata.
 */
data class RecordingRevisionEntity(
    val id: String,
    val revision: Int,
    val title: String,
    val description: String,
    val language: String,
    val category: String,
    val durationMs: Long,
    val sha256: String,
    val bytes: Long,
    val source: String,
    val fileName: String,
    val importedAtMs: Long,
    /** When the audio was removed; null while it is retained. */
    val audioRemovedAtMs: Long? = null,
) {
    /**
     * Derived from audioRemovedAtMs on each read, so a copy with a removal time set turns it false
     * without a second flag to keep in sync.
     */
    val audioRetained: Boolean get() = audioRemovedAtMs == null

    companion object {
        /** Builds a revision from the recording's current metadata. */
        fun of(e: RecordingEntity) = RecordingRevisionEntity(
            id = e.id,
            revision = e.revision,
            title = e.title,
            description = e.description,
            language = e.language,
            category = e.category,
            durationMs = e.durationMs,
            sha256 = e.sha256,
            bytes = e.bytes,
            source = e.source,
            fileName = e.fileName,
            importedAtMs = e.importedAtMs,
        )
    }
}
