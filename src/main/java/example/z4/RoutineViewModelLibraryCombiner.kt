/*
 * Merges current recordings with revision records into ready library choices, keeping only
 * revisions whose audio is retained and mapping each id and revision pair to its sha256.
 */
package example.z4

import example.z4.mentalization.RecordingEntity
import example.z4.mentalization.RecordingRevisionEntity

internal class RoutineViewModelLibraryCombiner {
    suspend operator fun invoke(
        current: List<RecordingEntity>,
        revisions: List<RecordingRevisionEntity>,
    ): LibraryChoices{
        val retained = revisions.filter { it.audioRetained }
        // associate keeps the last entry for a repeated key, so two retained revisions that share
        // id 3 and revision 2 leave only the later hash.
        return LibraryChoices(
            current = current,
            playable = retained.associate { (it.id to it.revision) to it.sha256 },
            loaded = true,
        )
    }
}
