/*
 * Holds one immutable snapshot of everything the screen shows: the current route and practice
 * session with phase timing, plus the state of history, move setup and saved moves. Each area
 * keeps its own loading, busy and error flags, so a failure in one area leaves the others
 * unchanged. Pending and confirmed names, undo data and preservation flags cover multi-step
 * saved-move actions.
 */
package example.z4

import eu.z4.core.model.SessionPlan
import eu.z4.core.model.SessionSnapshot
import example.z4.data.PracticeHistory
import example.z4.data.SavedMovePage
import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoves
import example.z4.data.SavedPractice

/**
 * Only route, session and phaseElapsedMs are required; the defaults give a state that is loading
 * but not initialized, with empty collections, no errors and zero remaining phase time. Updates go
 * through the data class copy, which keeps every unnamed field.
 */
internal data class Z4UiState(
    val route: Route,
    val session: SessionSnapshot,
    val phaseElapsedMs: Long,
    val phaseRemainingMs: Long = 0L,
    val loading: Boolean = true,
    val initialized: Boolean = false,
    val saving: Boolean = false,
    val saveError: Boolean = false,
    val historyError: Boolean = false,
    val recorded: Boolean = false,
    val history: List<SavedPractice> = emptyList(),
    val detailId: String? = null,
    val storageConflict: Boolean = false,
    val recoveringConflict: Boolean = false,
    val historySnapshot: PracticeHistory = PracticeHistory(),
    val moveSetup: MoveSetupDraft = MoveSetupDraft(),
    val movePreview: SessionPlan? = null,
    val moveSetupError: Boolean = false,
    val savedMoves: SavedMoves = SavedMoves(),
    val savedMovesAvailable: Boolean = false,
    val savedMovesLoading: Boolean = false,
    val savedMovesError: Boolean = false,
    val savedMoveBusy: Boolean = false,
    val savedMoveOperationError: Boolean = false,
    val savedMoveName: String = "",
    val savedMovePendingName: String? = null,
    val savedMoveConfirmedName: String? = null,
    val savedMoveUndo: SavedMoveSetup? = null,
    val savedMoveRecoveryReady: Boolean = false,
    val savedMoveRecoveryError: Boolean = false,
    val archivedMoves: SavedMovePage = SavedMovePage(),
    val archivedMovesLoading: Boolean = false,
    val archivedMovesError: Boolean = false,
    val unreadablePendingMove: Boolean = false,
    val confirmPreservePendingMove: Boolean = false,
    val pendingMovePreserved: Boolean = false,
)
