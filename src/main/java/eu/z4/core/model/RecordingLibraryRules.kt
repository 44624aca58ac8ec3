/*
 * Checks owner-pack recordings before import: decide sets one incoming recording against the
 * stored one of the same id, validatePack bounds the whole pack, and safeFileName screens names.
 */
package eu.z4.core.model

/** Pure import rules for bundled-with-pack and device-local recordings. */
object RecordingLibraryRules {
    const val MAX_PACK_RECORDINGS = 200
    const val MAX_PACK_BYTES = 2L * 1024 * 1024 * 1024

    /**
     * Revisions order the cases, and an equal revision passes only with an equal hash; for
     * example, stored revision 3 with incoming 4 gives Upgrade(3), and incoming 2 is rejected.
     */
    fun decide(existing: Recording?, incoming: Recording): ImportDecision = when {
        existing == null -> ImportDecision.Add
        incoming.revision == existing.revision ->
            if (incoming.sha256 == existing.sha256) ImportDecision.AlreadyPresent
            else ImportDecision.Reject(
                "Recording ${incoming.id} revision ${incoming.revision} already exists with different content")
        incoming.revision < existing.revision ->
            ImportDecision.Reject(
                "Recording ${incoming.id} is already at revision ${existing.revision}")
        else -> ImportDecision.Upgrade(existing.revision)
    }

    fun validatePack(recordings: List<Recording>) {
        require(recordings.isNotEmpty()) { "The pack contains no recordings" }
        require(recordings.size <= MAX_PACK_RECORDINGS) {
            "A pack holds at most 200 recordings"
        }
        require(recordings.map(Recording::id).distinct().size == recordings.size) {
            "A recording id appears twice in the pack"
        }
        require(recordings.sumOf(Recording::bytes) <= MAX_PACK_BYTES) {
            "The pack is larger than 2 GB"
        }
        require(recordings.all { it.source == RecordingSource.OWNER_PACK })
    }

    /**
     * The pattern needs a letter or digit first and an audio extension, so a name like a..b.mp3
     * passes it and is stopped only by the ".." test.
     */
    fun safeFileName(name: String): Boolean =
        name.length in 1..200 &&
            Regex("""^[A-Za-z0-9][A-Za-z0-9._-]*\.(mp3|m4a|aac|ogg|opus|wav|flac)$""").matches(name) &&
            ".." !in name
}
