/*
 * Holds a screen's catalogue and a digest map, and checks a recording reference against both for
 * an exact playable match or a later revision.
 */
package example.z4

import eu.z4.core.model.LibraryRecordingRef
import example.z4.mentalization.RecordingEntity

/** The library entries a screen offers. [playable] maps a recording's id and revision to its digest.
 *  [current] is the catalogue as it stands, against which a referenced revision can be seen to have
 *  fallen behind. */
data class LibraryChoices(
    val current: List<RecordingEntity> = emptyList(),
    val playable: Map<Pair<String, Int>, String> = emptyMap(),
    val loaded: Boolean = false,
) {
    /**
     * True only when the entry stored under this exact id and revision has the reference's digest.
     */
    fun playable(ref: LibraryRecordingRef): Boolean = playable[ref.id to ref.revision] == ref.sha256

    /**
     * Returns the first entry in list order with the same id and a strictly higher revision, which
     * need not be the highest; null when none is newer.
     */
    fun newer(ref: LibraryRecordingRef): RecordingEntity? =
        current.firstOrNull { it.id == ref.id && it.revision > ref.revision }
}
