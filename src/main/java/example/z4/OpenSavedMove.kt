/*
 * Re-checks the move and the live practice against values captured when the open began, and only
 * then drafts the move.
 */
package example.z4

import eu.z4.core.model.SessionSnapshot

import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore

/** Opens a saved move as a new draft and navigates to the breathe screen. */
internal class OpenSavedMove(
    private val id: String,
    private val expectedRevision: Long,
    private val model: Z4ViewModel,
    private val epoch: Long,
    private val session: SessionSnapshot,
    private val onOpened: () -> Unit,
) {
    suspend operator fun invoke(storage: SavedMoveStore) {
        // Missing, archived or revised moves also throw.
        val value = requireNotNull(storage.findSavedMove(id))
        require(!value.archived && value.revision == expectedRevision)
        // A changed navigation epoch, engine session or revision, or a refusal by mayReplace,
        // throws IllegalArgumentException before onOpened runs.
        require(model.navigationEpoch == epoch &&
            model.engine.snapshot.sessionId == session.sessionId &&
            model.engine.snapshot.revision == session.revision &&
            model.mayReplace()) {
            "Practice changed while opening"
        }
        onOpened()
        model.draft(value.sessionPlan)
        model.navigate(Route.BREATHE)
    }
}
