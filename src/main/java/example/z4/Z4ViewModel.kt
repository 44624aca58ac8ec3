/*
 * Runs one practice session screen: it holds a SessionEngine, forwards user commands to it and
 * records each state change as a PendingPracticeWrite in a FIFO queue that a single writer
 * coroutine drains into PracticeStore. Every mutation ends in publish(), which rebuilds the one
 * Z4UiState flow and starts or stops a 100 ms ticker while a running session is shown on the
 * breathe route. At construction it loads and recovers any active session, observes history and,
 * when a SavedMoveStore is given, observes saved moves and reads back any pending saved-move
 * create. Saved-move operations all pass through savedMoveAction, so only one runs at a time. A
 * failed save sets saveError, and also storageConflict for a write conflict; new sessions are then
 * refused until retryStorage or preserveConflictAndReload clears that state.
 */
package example.z4

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.z4.core.model.MoveSetPlan
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import eu.z4.core.model.SessionSnapshot
import eu.z4.core.model.SessionStatus
import eu.z4.core.session.SessionCommand
import eu.z4.core.session.SessionEngine
import example.z4.data.PendingPracticeWrite
import example.z4.data.PlanCodec
import example.z4.data.PracticeHistory
import example.z4.data.PracticeRecovery
import example.z4.data.PracticeStore
import example.z4.data.PracticeWriteConflictException
import example.z4.data.SavedMoveCreate
import example.z4.data.SavedMoveCursor
import example.z4.data.SavedMoveEntry
import example.z4.data.SavedMovePage
import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore
import example.z4.data.SavedMoveValidation
import example.z4.data.SavedMoves
import example.z4.data.SavedPractice
import example.z4.data.UnreadablePendingMoveException
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Z4ViewModel(
    val plans: List<SessionPlan>,
    private val store: PracticeStore,
    private val presets: SavedMoveStore? = null
) : ViewModel() {
    /**
     * plans.first() throws on an empty list, so the view model needs at least one plan; load() may
     * later swap this draft engine for a recovered one.
     */
    internal var engine = SessionEngine(UUID.randomUUID().toString(), plans.first())
    /**
     * Consulted by apply() before a non-media command in an AUDIO phase; a returned value above
     * the snapshot's phaseListenedMs is dispatched first as MediaListened.
     */
    var listenSampler: ((SessionSnapshot) -> Long?)? = null
    private var route = Route.HOME
    private var foreground = true
    private var loading = true
    private var initialized = false
    /**
     * True once the current session has been queued for storage; a recorded session that is not
     * terminal blocks mayReplace().
     */
    private var recorded = false
    private var startedAtMs = 0L
    private var zoneId = ZoneId.systemDefault().id
    private var saveError = false
    internal var historyError = false
    private var storageConflict = false
    private var recoveringConflict = false
    /**
     * Incremented by every navigate(); openSavedMove captures it together with the engine snapshot
     * when its action starts.
     */
    internal var navigationEpoch = 0L
    private var detailId: String? = null
    /**
     * Head-first queue of writes the store has not yet confirmed; the head is removed only after
     * save succeeds, so a failed write stays at the front for a retry or for preservation.
     */
    private val pending = ArrayDeque<PendingPracticeWrite>()
    private var recovery: PracticeRecovery? = null
    internal var history = emptyList<SavedPractice>()
    internal var historySnapshot = PracticeHistory()
    private var moveSetup = MoveSetupDraft()
    private var movePreview: SessionPlan? = null
    private var moveSetupError = false
    private var moveTemplateId: String? = null
    private var moveSetupSessionId: String? = null
    internal var savedMoves = SavedMoves()
    /**
     * Saved-move loading starts true only when a preset store exists, while recovery readiness
     * starts true without one because there is nothing to read back.
     */
    internal var savedMovesLoading = presets != null
    internal var savedMovesError = false
    internal var savedMoveBusy = false
    internal var savedMoveOperationError = false
    internal var savedMoveName = ""
    internal var savedMoveRequest: SavedMoveCreate? = null
    internal var savedMoveConfirmedName: String? = null
    internal var savedMoveUndo: SavedMoveSetup? = null
    internal var savedMoveRecoveryReady = presets == null
    internal var savedMoveRecoveryError = false
    internal var unreadablePendingFingerprint: String? = null
    /**
     * Holds the fingerprint the user agreed to preserve, so a confirmation can't be applied to a
     * different unreadable entry.
     */
    private var preservePendingConfirmation: String? = null
    internal var pendingMovePreserved = false
    internal var archivedMoves = SavedMovePage()
    private var archiveCursor: SavedMoveCursor? = null
    internal var archivedMovesLoading = false
    internal var archivedMovesError = false
    internal var archiveEpoch = 0L
    private var writer: Job? = null
    private var ticker: Job? = null
    private var historyObserver: Job? = null
    private var savedMovesObserver: Job? = null
    private var savedMoveRecoveryReader: Job? = null
    private var archiveReader: Job? = null
    /**
     * elapsedRealtime of the last queued write, used to space CHECKPOINT writes at least 1000 ms
     * apart.
     */
    private var lastCheckpointAtMs = 0L
    private val mutableState = MutableStateFlow(Z4UiState(route, engine.snapshot, 0L))
    internal val state: StateFlow<Z4UiState> = mutableState.asStateFlow()

    /**
     * Each of these starts coroutines and returns; their results arrive later through publish().
     */
    init {
        load()
        observeHistory()
        observeSavedMoves()
        recoverSavedMoveSave()
    }

    /**
     * Reads back a saved-move create left in the store, skipping the read while an action runs, a
     * read is active or a request is already held. The flags are reset and published at once so
     * the UI shows recovery as not ready until the read ends.
     */
    fun recoverSavedMoveSave() {
        val storage = presets ?: return
        if (savedMoveBusy || savedMoveRecoveryReader?.isActive == true || savedMoveRequest != null) return
        savedMoveRecoveryReady = false
        savedMoveRecoveryError = false
        unreadablePendingFingerprint = null
        preservePendingConfirmation = null
        pendingMovePreserved = false
        savedMoveRecoveryReader = viewModelScope.launch {
            try {
                savedMoveRequest = storage.pendingSavedMove()
                savedMoveRecoveryReady = true
            }
            catch (error: CancellationException) { throw error }
            catch (error: UnreadablePendingMoveException) {
                savedMoveRecoveryError = true
                unreadablePendingFingerprint = error.fingerprint
            }
            catch (_: Exception) { savedMoveRecoveryError = true }
            finally {
                publish()
            }
        }
        publish()
    }

    fun askToPreservePendingMove() {
        if (!savedMoveBusy && savedMoveRecoveryError) {
            // The fingerprint is null when the read failed for another reason; preservePendingMove
            // then returns at once.
            preservePendingConfirmation = unreadablePendingFingerprint
            publish()
        }
    }

    fun cancelPreservePendingMove() {
        preservePendingConfirmation = null
        publish()
    }

    fun preservePendingMove() {
        val fingerprint = preservePendingConfirmation ?: return
        // The fingerprint must still match the current unreadable entry; if a later read replaced
        // or cleared it, the confirmation is dropped.
        if (fingerprint != unreadablePendingFingerprint) return
        preservePendingConfirmation = null
        savedMoveAction { PreservePendingMove(fingerprint, this@Z4ViewModel)(this) }
    }

    /**
     * Opening the archive always starts from the newest page.
     */
    fun showArchivedMoves() {
        if (initialized && presets != null) {
            navigate(Route.MOVE_ARCHIVE)
            readArchivedMoves(null)
        }
    }

    /**
     * Refresh rereads the page last requested; older pages follow archivedMoves.next and are
     * ignored while a read runs or when there is no next cursor.
     */
    fun refreshArchivedMoves() = readArchivedMoves(archiveCursor)
    fun newestArchivedMoves() = readArchivedMoves(null)
    fun olderArchivedMoves() {
        val cursor = archivedMoves.next
        if (!archivedMovesLoading && cursor != null) readArchivedMoves(cursor)
    }

    private fun readArchivedMoves(after: SavedMoveCursor?) {
        val storage = presets ?: return
        // Each read takes a new epoch and cancels the previous reader, and archiveCursor remembers
        // the requested page so refreshArchivedMoves can read it again.
        val epoch = ++archiveEpoch
        archiveReader?.cancel()
        archiveCursor = after
        archivedMovesLoading = true
        archivedMovesError = false
        publish()
        archiveReader = viewModelScope.launch {
            runReadArchivedMoves(storage, after, epoch)
        }
    }

    fun restoreSavedMove(value: SavedMoveSetup) =
        savedMoveAction { runRestoreSavedMove(value, this@Z4ViewModel) }

    private fun observeSavedMoves() {
        val storage = presets ?: return
        // Cancelling first keeps a single collector of saved moves.
        savedMovesObserver?.cancel()
        savedMovesLoading = true
        savedMovesObserver = viewModelScope.launch {
            ObserveSavedMoves(storage, this@Z4ViewModel)(this)
        }
    }

    fun retrySavedMoves() {
        observeSavedMoves()
        // observeSavedMoves does not publish, so the retry publishes the loading state itself.
        publish()
    }

    private fun savedMoveAction(block: suspend SavedMoveStore.() -> Unit) {
        val storage = presets ?: return
        // Calls made while an action runs are dropped, not queued.
        if (savedMoveBusy) return
        savedMoveBusy = true
        savedMoveOperationError = false
        publish()
        viewModelScope.launch { runSavedMoveAction(block, storage) }
    }

    fun editSavedMoveName(value: String) {
        // Names can change only while a preview is shown on the setup route, recovery has
        // finished, no action runs and no save request is held.
        if (route != Route.MOVE_SETUP || movePreview == null || !savedMoveRecoveryReady || savedMoveBusy ||
            savedMoveRequest != null
        ) return
        // Overlong names are cut and marked with an ellipsis.
        savedMoveName =
            if (value.length <= 256) value else value.take(256) + "\u2026"
        // Editing drops any earlier confirmation; for example a 300-character entry is stored as
        // 256 characters plus the ellipsis, 257 in all.
        savedMoveConfirmedName = null
        publish()
    }

    fun saveMovePreview(expected: SessionPlan) {
        // expected must equal the current preview, so a save issued for an outdated preview does
        // nothing.
        if (route != Route.MOVE_SETUP || !mayReplace() || !savedMoveRecoveryReady || movePreview != expected ||
            savedMoveRequest != null || savedMoveBusy || !SavedMoveValidation.validName(savedMoveName)
        ) return
        // The arguments are evaluated before the assignment, so if the PlanCodec round trip
        // throws, savedMoveRequest stays null and the exception reaches the caller.
        savedMoveRequest = SavedMoveCreate(
            UUID.randomUUID().toString(),
            SavedMoveValidation.name(savedMoveName),
            PlanCodec.decode(PlanCodec.encode(expected)),
            System.currentTimeMillis()
        )
        // The request stays in savedMoveRequest, which locks name and setup edits and new saves
        // while it is set.
        retrySavedMoveSave()
    }

    fun retrySavedMoveSave() {
        val request = savedMoveRequest ?: return
        savedMoveAction { runRetrySavedMoveSave(request, this@Z4ViewModel) }
    }

    fun dismissSavedMoveSave() {
        if (savedMoveBusy) return
        val request = savedMoveRequest ?: return
        savedMoveAction { DismissSavedMoveSave(request, this@Z4ViewModel)(this) }
    }

    fun favoriteSavedMove(value: SavedMoveSetup, favorite: Boolean) =
        savedMoveAction { FavoriteSavedMove(value, favorite)(this) }

    fun removeSavedMove(value: SavedMoveSetup) {
        if (savedMoveBusy) return
        // The removed setup is kept for undo before the removal starts; the earlier busy check
        // ensures it is only recorded when the action will actually run.
        savedMoveUndo = value
        savedMoveAction { runRemoveSavedMove(value) }
    }

    /**
     * Forgets every saved move listed now by archiving each available one, in one saved-move
     * action; unreadable entries stay as they are.
     */
    fun clearSavedMoves() {
        val setups = savedMoves.entries.filterIsInstance<SavedMoveEntry.Available>().map { it.setup }
        savedMoveAction { setups.forEach { archiveSavedMove(it.id, it.revision, true) } }
    }

    fun undoSavedMoveRemoval() {
        val undo = savedMoveUndo ?: return
        savedMoveAction { runUndoSavedMoveRemoval(undo, this@Z4ViewModel) }
    }

    fun openSavedMove(id: String, expectedRevision: Long, onOpened: () -> Unit = {}) {
        if (!mayReplace() || savedMovesError || savedMoveBusy) return
        // The session snapshot and navigation epoch are taken at call time and handed to the
        // action along with the revision.
        val expectedSession = engine.snapshot
        val expectedNavigation = navigationEpoch
        savedMoveAction {
            OpenSavedMove(id, expectedRevision, this@Z4ViewModel, expectedNavigation, expectedSession, onOpened)(this)
        }
    }

    /**
     * On failure initialized stays false, so retryStorage calls load() again rather than
     * restarting the writer.
     */
    private fun load() {
        loading = true
        viewModelScope.launch {
            try {
                val active = store.active()
                if (active != null) {
                    // A terminal record here throws IllegalArgumentException, which lands in the
                    // generic catch as saveError.
                    require(!active.terminal)
                    engine = SessionEngine.recover(active.checkpoint)
                    recorded = true
                    startedAtMs = active.startedAtMs
                    zoneId = active.zoneId
                }
                initialized = true
                saveError = false
                // A recovered session is queued again as RECOVER, which also marks the write time
                // for checkpoint spacing.
                if (active != null) queueSave("RECOVER", SystemClock.elapsedRealtime())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                saveError = true
            }
            loading = false
            publish()
        }
    }

    private fun observeHistory() {
        historyObserver?.cancel()
        historyObserver = viewModelScope.launch {
            // After catch handles an error the flow completes, so history stops updating until
            // retryHistory starts a new observer.
            store.recent()
                .catch { e -> HistoryErrorHandler(this@Z4ViewModel)(this, e) }
                .collect(HistoryCollector(this@Z4ViewModel))
        }
    }

    fun retryHistory() = observeHistory()

    fun retryStorage() {
        // A conflict is only cleared through preserveConflictAndReload, so plain retries are
        // refused while it is present.
        if (loading || storageConflict || recoveringConflict) return
        if (!initialized) return load()
        saveError = false
        // Clearing saveError first lets startWriter resume from the failed write at the head of
        // the queue.
        startWriter()
        if (historyError) observeHistory()
        publish()
    }

    fun preserveConflictAndReload() {
        // Requires a conflict, no recovery in progress, no running writer and queued writes.
        if (!storageConflict || recoveringConflict || writer?.isActive == true || pending.isEmpty()) return
        // Stop the live session before its queued writes are preserved.
        if (!engine.snapshot.isTerminal) apply(SessionCommand.Stop, engine.snapshot.revision)
        // The Stop write joins pending without being sent, because startWriter returns while
        // saveError is set. An existing recovery is reused, so repeated attempts keep the same id.
        val preserved = recovery ?: PracticeRecovery(
            UUID.randomUUID().toString(), pending.toList(), System.currentTimeMillis()
        ).also { recovery = it }
        recoveringConflict = true
        publish()
        viewModelScope.launch {
            try {
                val active = store.preserveConflict(preserved)
                // The store's active session is adopted when one is returned; otherwise a fresh
                // draft of the first plan replaces the engine.
                val replacement = active?.let { SessionEngine.recover(it.checkpoint) }
                    ?: SessionEngine(UUID.randomUUID().toString(), plans.first())
                // Refuse to drop writes that were queued after the recovery snapshot.
                check(pending.toList() == preserved.writes) { "Local recovery queue changed during preservation" }
                pending.clear()
                engine = replacement
                recorded = active != null
                startedAtMs = active?.startedAtMs ?: 0L
                zoneId = active?.zoneId ?: ZoneId.systemDefault().id
                storageConflict = false
                saveError = false
                recovery = null
                recoveringConflict = false
                // saveError is already false here, so the RECOVER write starts the writer at once.
                if (active != null) queueSave("RECOVER", SystemClock.elapsedRealtime())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                saveError = true
            } finally {
                // Reset on failure too, so the user can try again; storageConflict stays true in
                // that case.
                recoveringConflict = false
                publish()
            }
        }
    }

    internal fun navigate(destination: Route) {
        // Before initialization only HOME and HISTORY are reachable, and only after loading has
        // ended.
        if (!initialized && (loading || destination !in setOf(Route.HOME, Route.HISTORY))) return
        navigationEpoch++
        if (destination != Route.BREATHE && engine.snapshot.status == SessionStatus.RUNNING) {
            apply(SessionCommand.Interrupt("Session screen closed"), engine.snapshot.revision)
        }
        route = destination
        if (destination != Route.HISTORY) detailId = null
        publish()
    }

    fun showHistoryDetail(id: String) {
        detailId = id
        navigate(Route.HISTORY)
    }

    fun closeHistoryDetail() {
        detailId = null
        publish()
    }

    internal fun navigatePrimary(destination: Route) {
        // Primary navigation to history always shows the list, unlike showHistoryDetail, which
        // keeps its id.
        if (destination == Route.HISTORY) detailId = null
        navigate(destination)
    }

    fun openPractice(id: String) {
        val plan = plans.firstOrNull { it.id == id } ?: return
        // Reopening the same recorded, unfinished session just returns to it, even when
        // mayReplace() is false.
        if (recorded && !engine.snapshot.isTerminal && engine.snapshot.plan.id == id) return navigate(Route.BREATHE)
        if (!mayReplace()) return
        draft(plan)
        navigate(Route.BREATHE)
    }

    /**
     * Returns false when the current session may not be replaced.
     */
    fun openPlan(plan: SessionPlan): Boolean {
        if (!mayReplace()) return false
        draft(plan)
        navigate(Route.BREATHE)
        return true
    }

    val canStartNew: Boolean get() = mayReplace()

    fun openMoveSetup(templateId: String = plans.firstOrNull { it.pillar == Pillar.MOVE }?.id ?: "") {
        if (!mayReplace()) return
        val template = plans.firstOrNull { it.id == templateId && it.pillar == Pillar.MOVE } ?: return
        // The draft is rebuilt only for a new template or a new session, so returning to setup
        // keeps the text already typed.
        if (moveTemplateId != template.id || moveSetupSessionId != engine.snapshot.sessionId) {
            moveSetupError = false
            try {
                // The current session's configuration is used when its plan was built from this
                // template, otherwise the default one.
                val current = MoveSetPlan.configurationOf(template, engine.snapshot.plan)
                    ?: MoveSetPlan.defaultConfiguration(template)
                moveSetup = MoveSetupDraft(
                    current.repetitions.toString(), current.sets.toString(), current.restSeconds.toString()
                )
            } catch (_: IllegalArgumentException) {
                // The previous draft text is kept and only the error flag is raised.
                moveSetupError = true
            }
        }
        moveTemplateId = template.id
        moveSetupSessionId = engine.snapshot.sessionId
        movePreview = null
        savedMoveConfirmedName = null
        navigate(Route.MOVE_SETUP)
    }

    internal fun updateMoveSetup(field: MoveSetupField, text: String) {
        // Fields are frozen while a preview is shown or a save is pending or running.
        if (route != Route.MOVE_SETUP || movePreview != null || !mayReplace() || savedMoveRequest != null || savedMoveBusy) return
        // Overlong input is cut and marked with an ellipsis.
        val bounded = if (text.length <= 32) text
            else text.take(32) + "\u2026"
        moveSetup = when (field) {
            MoveSetupField.REPETITIONS -> moveSetup.copy(repetitions = bounded)
            MoveSetupField.SETS -> moveSetup.copy(sets = bounded)
            MoveSetupField.REST -> moveSetup.copy(restSeconds = bounded)
        }
        moveSetupError = false
        publish()
    }

    fun previewMoveSetup() {
        if (route != Route.MOVE_SETUP || !mayReplace() || savedMoveRequest != null || savedMoveBusy) return
        // A null configuration leaves the preview and error flag unchanged.
        val configuration = moveSetup.configuration ?: return
        val template = plans.firstOrNull { it.id == moveTemplateId } ?: return
        try {
            // An IllegalArgumentException from create clears the preview and shows the error.
            movePreview = MoveSetPlan.create(template, configuration)
            moveSetupError = false
        } catch (_: IllegalArgumentException) {
            movePreview = null
            moveSetupError = true
        }
        publish()
    }

    fun editMoveSetup() {
        if (route != Route.MOVE_SETUP || !mayReplace() || savedMoveRequest != null || savedMoveBusy) return
        movePreview = null
        moveSetupError = false
        publish()
    }

    fun openConfiguredMove(expected: SessionPlan) {
        if (route != Route.MOVE_SETUP || !mayReplace() || movePreview != expected) return
        draft(expected)
        // Recording the new session id means a later return to setup from this session keeps the
        // current draft.
        moveSetupSessionId = engine.snapshot.sessionId
        navigate(Route.BREATHE)
    }

    fun setForeground(visible: Boolean) {
        foreground = visible
        // Going to the background interrupts a running session, and the publish that follows stops
        // the ticker because foreground is false.
        if (!visible && initialized && engine.snapshot.status == SessionStatus.RUNNING) {
            apply(SessionCommand.Interrupt("Application left foreground"), engine.snapshot.revision)
        }
        publish()
    }

    /**
     * A session can be replaced only after initialization with no save error and no unsaved
     * writes, and only if it has ended or is a READY draft never recorded. For example, a freshly
     * loaded, unstarted draft qualifies; once Start is queued it does not until it ends.
     */
    internal fun mayReplace(): Boolean = initialized && !saveError && pending.isEmpty() && (
        engine.snapshot.isTerminal || (!recorded && engine.snapshot.status == SessionStatus.READY))

    fun selectPlan(id: String) {
        if (mayReplace()) plans.firstOrNull { it.id == id }?.let(::draft)
    }

    fun prepareAnother() {
        if (engine.snapshot.isTerminal && mayReplace()) draft(engine.snapshot.plan)
    }

    internal fun draft(plan: SessionPlan) {
        // A draft gets a new session id and stays unrecorded until its first change is queued.
        engine = SessionEngine(UUID.randomUUID().toString(), plan)
        recorded = false
        startedAtMs = 0
        zoneId = ZoneId.systemDefault().id
        publish()
    }

    fun editActualReps(actual: Int?, expectedSessionId: String, expectedPhaseId: String, expectedAttempts: Int) {
        val snapshot = engine.snapshot
        // The session, phase and attempt count must match, so an edit made for an earlier attempt
        // is dropped; the current revision is then used.
        if (snapshot.sessionId == expectedSessionId && snapshot.interruptedAttempts.size == expectedAttempts &&
            snapshot.currentPhase?.id == expectedPhaseId) {
            send(SessionCommand.SetActualReps(actual), expectedSessionId, snapshot.revision)
        }
    }

    fun send(command: SessionCommand, expectedSessionId: String, expectedRevision: Long) {
        // Stale session ids are dropped; in the background only Stop is accepted, and after a save
        // error only Stop and FinishInterrupted.
        if (recoveringConflict || !initialized || expectedSessionId != engine.snapshot.sessionId ||
            (!foreground && command != SessionCommand.Stop) ||
            (saveError && command != SessionCommand.Stop && command != SessionCommand.FinishInterrupted)) return
        // Stop always uses the current revision, so it applies whatever revision the caller last
        // saw.
        apply(command, if (command == SessionCommand.Stop) engine.snapshot.revision else expectedRevision)
        publish()
    }

    private fun apply(command: SessionCommand, expectedRevision: Long) {
        val now = SystemClock.elapsedRealtime()
        var notifiedRevision = expectedRevision
        val beforeListen = engine.snapshot
        val phase = beforeListen.currentPhase
        // Listening progress is sampled only when the caller's revision is current, the command is
        // not itself a media or tick command, and an AUDIO phase is running or paused.
        if (expectedRevision == beforeListen.revision &&
            command !is SessionCommand.MediaListened && command !is SessionCommand.MediaEnded &&
            command != SessionCommand.Tick && phase != null && phase.type == PhaseType.AUDIO &&
            (beforeListen.status == SessionStatus.RUNNING || beforeListen.status == SessionStatus.PAUSED)) {
            listenSampler?.invoke(beforeListen)?.takeIf { it > (beforeListen.phaseListenedMs ?: -1L) }?.let { listened ->
                val listen = SessionCommand.MediaListened(
                    beforeListen.sessionId, phase.id, beforeListen.attemptOf(phase.id), listened
                )
                // When the listen is accepted, the command is sent with the new revision; for
                // example, a caller at revision 5 sees a listen move it to 6, and the command is
                // dispatched expecting 6.
                if (engine.dispatch(listen, now, beforeListen.revision).accepted) {
                    notifiedRevision = engine.snapshot.revision
                }
            }
        }
        // Compared with the revision before the listen, so an accepted listen alone is enough to
        // queue a save.
        val before = beforeListen.revision
        engine.dispatch(command, now, notifiedRevision)
        if (engine.snapshot.revision != before) {
            val kind = when {
                command == SessionCommand.Start -> "START"
                command == SessionCommand.Stop || command == SessionCommand.FinishInterrupted -> "STOP"
                command is SessionCommand.Interrupt -> "INTERRUPT"
                command == SessionCommand.RestartPhase -> "RESTART"
                command == SessionCommand.Pause -> "PAUSE"
                command == SessionCommand.Resume -> "RESUME"
                command == SessionCommand.Skip -> "SKIP"
                command is SessionCommand.SetActualReps -> "REPS"
                command is SessionCommand.MediaListened -> "LISTENED"
                else -> "TRANSITION"
            }
            queueSave(kind, now)
        } else if (recorded && engine.snapshot.status == SessionStatus.RUNNING && now - lastCheckpointAtMs >= 1000) {
            queueSave("CHECKPOINT", now)
        }
    }

    private fun queueSave(kind: String, now: Long) {
        // The first queued write stamps the wall-clock start and time zone that all later writes
        // for this session reuse.
        if (!recorded) {
            recorded = true
            startedAtMs = System.currentTimeMillis()
            zoneId = ZoneId.systemDefault().id
        }
        // A CHECKPOINT is skipped when one for the same revision is already waiting.
        if (kind == "CHECKPOINT" && pending.any { it.kind == kind && it.value.checkpoint.revision == engine.snapshot.revision }) return
        pending.addLast(
            PendingPracticeWrite(
                SavedPractice(engine.checkpoint(now), startedAtMs, zoneId, System.currentTimeMillis()),
                kind
            )
        )
        lastCheckpointAtMs = now
        startWriter()
    }

    private fun startWriter() {
        // Only one writer runs; after a save error it stays stopped until retryStorage or conflict
        // recovery.
        if (saveError || pending.isEmpty() || writer?.isActive == true) return
        writer = viewModelScope.launch {
            var failure: Exception? = null
            while (pending.isNotEmpty()) {
                val write = pending.first()
                try {
                    // Writes are sent strictly in order, and a failure stops the loop with the
                    // failing write still at the head.
                    store.save(write.value, write.kind)
                    pending.removeFirst()
                    publish()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failure = error
                    break
                }
            }
            if (failure != null) {
                saveError = true
                storageConflict = failure is PracticeWriteConflictException
                if (engine.snapshot.status == SessionStatus.RUNNING) {
                    val now = SystemClock.elapsedRealtime()
                    // A running session is interrupted; its INTERRUPT write waits in the queue
                    // because saveError now blocks startWriter.
                    engine.dispatch(
                        SessionCommand.Interrupt("Storage unavailable; practice interrupted"),
                        now,
                        engine.snapshot.revision
                    )
                    queueSave("INTERRUPT", now)
                }
                publish()
            }
        }
    }

    internal fun publish() {
        val now = SystemClock.elapsedRealtime()
        // Elapsed and remaining phase times are computed from the same clock reading.
        mutableState.value = Z4UiState(
            route, engine.snapshot, engine.phaseElapsedMs(now), engine.phaseRemainingMs(now),
            loading, initialized, pending.isNotEmpty(), saveError, historyError, recorded,
            history, detailId, storageConflict, recoveringConflict, historySnapshot,
            moveSetup, movePreview, moveSetupError, savedMoves, presets != null, savedMovesLoading,
            savedMovesError, savedMoveBusy, savedMoveOperationError,
            savedMoveName, savedMoveRequest?.name, savedMoveConfirmedName, savedMoveUndo,
            savedMoveRecoveryReady, savedMoveRecoveryError,
            archivedMoves, archivedMovesLoading, archivedMovesError,
            unreadablePendingFingerprint != null, preservePendingConfirmation != null,
            pendingMovePreserved
        )
        // Ticking needs initialization, foreground, the breathe route and a running session;
        // publish() cancels the ticker as soon as any of these fails.
        val shouldTick = initialized && foreground && route == Route.BREATHE && engine.snapshot.status == SessionStatus.RUNNING
        when {
            !shouldTick -> { ticker?.cancel(); ticker = null }
            ticker?.isActive != true -> ticker = viewModelScope.launch {
                while (isActive) {
                    // Id and revision are captured before the delay, so a tick is applied only to
                    // the same session and is rejected if another command changed the revision
                    // meanwhile.
                    val id = engine.snapshot.sessionId
                    val revision = engine.snapshot.revision
                    delay(100)
                    if (id == engine.snapshot.sessionId) apply(SessionCommand.Tick, revision)
                    // When this publish finds the session no longer running it cancels its own
                    // job, and the loop ends at the next isActive check or delay.
                    publish()
                }
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the given dependencies; the unchecked cast ignores
         * modelClass, so it is meant only for this class.
         */
        fun factory(
            plans: List<SessionPlan>,
            store: PracticeStore,
            presets: SavedMoveStore? = null
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    Z4ViewModel(plans, store, presets) as T
            }
    }
}
