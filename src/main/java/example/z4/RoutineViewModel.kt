/*
 * Holds the routine screen's whole state in one StateFlow and drives loading, editing, validating,
 * planning and launching of routines. Construction starts three jobs: the catalogue loads on the
 * IO dispatcher, saved routines are collected from the store, and recordings sync when a source is
 * given. Draft edits go through editDraft, which marks the draft dirty and freezes it while a save
 * runs. definitionOf turns a draft into a RoutineDefinition, and previewOf runs the planner on it.
 * Running pins audio resources by their SHA-256 before handing the plan to openPlan. Failures
 * become RoutineMessage values rather than exceptions.
 */
package example.z4

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import eu.z4.core.model.ActivityConfig
import eu.z4.core.model.ActivityDefinition
import eu.z4.core.model.ActivityPhases
import eu.z4.core.model.ContentException
import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.Param
import eu.z4.core.model.PhaseType
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.RoutineDefinition
import eu.z4.core.model.RoutinePlanner
import eu.z4.core.model.RoutineProblem
import eu.z4.core.model.RoutineStep
import eu.z4.core.model.SessionPlan

import example.z4.content.CatalogueRepository
import example.z4.data.RoutineStore
import example.z4.data.StoredRoutine
import example.z4.mentalization.RecordingDao
import example.z4.mentalization.RecordingLibrary

import java.util.Collections
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch

/**
 * The routine screen's state: the loaded catalogue, saved routines, the draft being edited,
 * planning, and the launch handoff. Values are validated locally, and core builds the plan.
 */
class RoutineViewModel(
    internal val repository: CatalogueRepository,
    internal val store: RoutineStore,
    private val openPlan: (SessionPlan) -> Boolean,
    /** Optional recording library. */
    internal val library: RecordingLibrary? = null,
    /** Optional recording source. */
    private val recordings: RecordingDao? = null,
) : ViewModel() {

    /**
     * Every change goes through update on this flow, and the UI reads only the read-only view in
     * state.
     */
    internal val mutable = MutableStateFlow(RoutineUiState())
    val state: StateFlow<RoutineUiState> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            // The result replaces the catalogue field wholesale, and a later reloadCatalogue
            // overwrites it the same way.
            val loaded = withContext(Dispatchers.IO) { RoutineViewModelLoadedCatalogue(this@RoutineViewModel)(this) }
            update { it.copy(catalogue = loaded) }
        }
        viewModelScope.launch {
            // An error sets routinesError, clears loading and ends this collection, so routines
            // keeps whatever value it last had.
            store.observe()
                .catch { e -> RoutineViewModelLoadError(this@RoutineViewModel).run { invoke(e) } }
                .collect(RoutineViewModelRoutinesCollector(this@RoutineViewModel))
        }
        // Recording sync runs only when a RecordingDao was passed in.
        recordings?.let { dao ->
            viewModelScope.launch { RoutineViewModelLibraryObserver(dao, this@RoutineViewModel)(this) }
        }
    }

    /** Library steps whose recordings cannot be played; empty until the library has loaded. */
    fun missingRecordings(routine: RoutineDefinition): List<LibraryRecordingRef> = when {
        // Before the library loads, no recording counts as missing, so run checks the loaded flag
        // separately.
        !state.value.library.loaded -> emptyList()
        else -> routine.steps
            .mapNotNull { it.recording }
            .filterNot { state.value.library.playable(it) }
    }

    /**
     * Reads the current value and writes the block's result, so each change builds on the latest
     * state.
     */
    internal fun update(block: (RoutineUiState) -> RoutineUiState) {
        mutable.value = block(mutable.value)
    }

    fun dismissMessage() = update { it.copy(message = null) }

    fun reloadCatalogue() {
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { RoutineViewModelReloadedCatalogue(this@RoutineViewModel)(this) }
            update { it.copy(catalogue = loaded) }
        }
    }

    /** Human problems with a stored routine, or the terse placeholder while the catalogue loads. */
    fun problems(routine: RoutineDefinition): List<RoutineProblem> =
        state.value.activities?.let { RoutinePlanner.problems(routine, it) }
            ?: routine.steps.map(RoutineProblem::MissingActivity)

    /**
     * Null until a ready package is loaded.
     */
    fun resource(id: String): ByteArray? = state.value.ready?.let { repository.openResource(it, id) }

    /** SHA-256 of a packaged resource, read from the loaded package, or null. */
    fun resourceIdentity(id: String): String? =
        state.value.ready?.content?.resource(id)?.sha256

    /**
     * Audio phases carry only an id. Pin the actual bytes before they reach the foreground
     * service, so a replaced resource under the same id cannot change a later playback.
     */
    private fun pinned(plan: SessionPlan): SessionPlan? {
        // Fast path: when every audio phase already has a pin, the plan is returned unchanged.
        if (plan.phases.none { it.type == PhaseType.AUDIO && it.recording == null }) return plan
        // Without a ready package an unpinned audio phase cannot be resolved, and callers turn the
        // null into NEEDS_REVIEW.
        val ready = state.value.ready ?: return null
        val content = ready.content
        val pinnedPhases = plan.phases.map { phase ->
            val id = phase.recordingId
            // Phases that are already pinned, or that have no recording id, pass through
            // untouched.
            if (phase.recording != null || id == null) return@map phase
            // This returns from pinned itself, not just from the lambda, so one missing resource
            // rejects the whole plan.
            val resource = content.resource(id) ?: return null
            // bundled is false whenever the loaded package was imported.
            phase.copy(recording = RecordingPin(
                MediaOrigin.PACKAGE_RESOURCE, id, resource.sha256,
                content.packageId, content.packageVersion, bundled = !ready.imported,
            ))
        }
        return plan.copy(phases = Collections.unmodifiableList(pinnedPhases))
    }

    /** Opens the activity editor with the activity's default values. */
    fun openActivity(id: String) {
        // An unknown id or an unloaded catalogue leaves the editor closed.
        val activity = state.value.activities?.get(id) ?: return
        update { it.copy(activity = ActivityDraft(id, defaults(activity))) }
    }

    /**
     * With at most 7 digits the largest value is 9999999, so a filled field always fits an Int in
     * parse.
     */
    fun setActivityValue(param: Param, text: String) {
        update { state ->
            val next = state.activity?.let { draft ->
                // Digits only, at most 7.
                draft.copy(values = draft.values + (param to text.filter(Char::isDigit).take(7)))
            }
            // With no activity draft open, next is null and activity stays null.
            state.copy(activity = next)
        }
    }

    /** Parsed values for the overlay preview, or null while input is mid-edit/invalid. Pure. */
    fun activityValues(
        activity: ActivityDefinition,
        values: Map<Param, String>,
    ): Map<Param, Int>? = parse(activity, values)

    /** @return true when the handoff set is built and sent. */
    fun startActivity(): Boolean {
        val state = state.value
        val draft = state.activity ?: return false
        val activity = state.activities?.get(draft.activityId) ?: return false
        // Blank or rejected values return false silently, with no message set.
        val values = parse(activity, draft.values) ?: return false
        val plan = try {
            // The plan id is "activity." plus the activity id, and the title uses the English
            // text.
            RoutinePlanner.single(activity, values, "activity.${activity.id}",
                activity.revision, activity.title.text("en"))
        } catch (_: ContentException) {
            // Never crash the UI on a rejected plan.
            update { it.copy(message = RoutineMessage.NEEDS_REVIEW) }
            return false
        }
        val pinned = pinned(plan)
        if (pinned == null) {
            update { it.copy(message = RoutineMessage.NEEDS_REVIEW) }
            return false
        }
        // A false result from openPlan shows BUSY_PRACTICE, and nothing else in state changes.
        return openPlan(pinned).also { started ->
            if (!started) update { it.copy(message = RoutineMessage.BUSY_PRACTICE) }
        }
    }

    /** @return true when a plan was handed to the player and the screen may hide. */
    fun run(routine: StoredRoutine): Boolean {
        // A stored row without a definition cannot run.
        val definition = routine.definition ?: return false
        val activities = state.value.activities ?: return false
        // Routines with library steps wait until the recording library has loaded.
        if (definition.steps.any(RoutineStep::isLibraryRecording) && !state.value.library.loaded) return false
        // For example, one step whose recording the library does not report as playable blocks the
        // whole run.
        if (missingRecordings(definition).isNotEmpty()) {
            // Soft failure: nothing about the saved routine is touched.
            update { it.copy(message = RoutineMessage.RECORDING_MISSING) }
            return false
        }
        val plan = try {
            RoutinePlanner.plan(definition, activities)
        } catch (_: ContentException) {
            // A saved routine that no longer validates must not crash.
            update { it.copy(message = RoutineMessage.NEEDS_REVIEW) }
            return false
        }
        val pinned = pinned(plan)
        if (pinned == null) {
            update { it.copy(message = RoutineMessage.NEEDS_REVIEW) }
            return false
        }
        return openPlan(pinned).also { started ->
            if (!started) update { it.copy(message = RoutineMessage.BUSY_PRACTICE) }
        }
    }

    /**
     * Failures are swallowed, and the new flag reaches the screen only through store.observe.
     */
    fun setFavorite(routine: StoredRoutine, favorite: Boolean) {
        viewModelScope.launch {
            runCatching { store.setFavorite(routine.id, favorite) }
        }
    }

    fun remove(routine: StoredRoutine) {
        viewModelScope.launch {
            // The revision is passed with the id, and a failure yields null, which is reported as
            // CONFLICT.
            val removed = runCatching { store.remove(routine.id, routine.revision) }
                .getOrNull()
            update {
                it.copy(
                    removed = removed,
                    message = if (removed != null) RoutineMessage.REMOVED
                        else RoutineMessage.CONFLICT,
                )
            }
            // Cleanup runs after either outcome.
            cleanUpLibrary()
        }
    }

    /** Asks the recording library, if any, to clean up in the background. */
    internal fun cleanUpLibrary() {
        // Without a library this does nothing.
        library ?: return
        viewModelScope.launch {
            RoutineViewModelLibraryCleanup(library)(this)
        }
    }

    fun undoRemove() {
        // Only the most recently removed row can be restored, and removed is cleared after either
        // outcome.
        val row = state.value.removed ?: return
        viewModelScope.launch {
            val ok = runCatching { store.restore(row) }.getOrDefault(false)
            update { it.copy(message = if (ok) null else RoutineMessage.RESTORE_FAILED, removed = null) }
        }
    }

    /** New drafts get a fresh id. */
    fun newRoutine() {
        // baseRevision 0 means definitionOf builds revision 1 for a new routine.
        update {
            it.copy(
                draft = RoutineDraft(
                    id = "routine." + UUID.randomUUID(),
                    baseRevision = 0,
                    title = "",
                    steps = emptyList(),
                ),
                message = null,
                confirmDiscard = false,
            )
        }
    }

    /**
     * Stored Int values become text for the editor, and step keys are kept, so each step keeps its
     * identity across saves.
     */
    fun edit(routine: StoredRoutine) {
        val definition = routine.definition ?: return
        update {
            it.copy(
                draft = RoutineDraft(
                    id = definition.id,
                    baseRevision = definition.revision,
                    title = definition.title,
                    steps = definition.steps.map { step ->
                        DraftStep(step.key, step.activityId,
                            step.values.mapValues { (_, value) -> value.toString() },
                            step.recording)
                    },
                ),
                message = null,
                confirmDiscard = false,
            )
        }
    }

    /** Opens a fresh, unsaved copy of the routine in the editor. */
    fun duplicate(routine: StoredRoutine, copyTitle: String) {
        // Unlike edit, the copy gets a new routine id and fresh step keys, so it shares no
        // identity with the source.
        val definition = routine.definition ?: return
        update {
            it.copy(
                draft = RoutineDraft(
                    id = "routine." + UUID.randomUUID(),
                    baseRevision = 0,
                    // Titles are capped at 80 characters.
                    title = copyTitle.take(RoutineDefinition.MAX_TITLE),
                    steps = definition.steps.map { step ->
                        DraftStep(newKey(), step.activityId,
                            step.values.mapValues { (_, value) -> value.toString() },
                            step.recording)
                    },
                    // A copy is unsaved work: leaving the editor must ask before losing it.
                    dirty = true,
                ),
                message = null,
                confirmDiscard = false,
            )
        }
    }

    /**
     * The key is "s" plus the first 12 hex digits of a random UUID with the dashes removed, 13
     * characters in all.
     */
    private fun newKey() = "s" + UUID.randomUUID().toString().replace("-", "").take(12)

    /**
     * Applies [block] to the draft, marks it dirty and drops a pending discard confirmation.
     * Nothing changes while a save is in flight.
     */
    private fun editDraft(block: (RoutineDraft) -> RoutineDraft) = update { state ->
        if (state.saving) state
        else state.copy(draft = state.draft?.let { block(it).copy(dirty = true) }, confirmDiscard = false)
    }

    /**
     * The same 80-character cap that duplicate applies.
     */
    fun setTitle(text: String) = editDraft { it.copy(title = text.take(RoutineDefinition.MAX_TITLE)) }

    /**
     * Toggling the picker neither marks the draft dirty nor checks saving.
     */
    fun setPicking(picking: Boolean) = update { it.copy(draft = it.draft?.copy(picking = picking)) }

    fun addStep(activityId: String) {
        val activity = state.value.activities?.get(activityId) ?: return
        editDraft { draft ->
            if (draft.steps.size >= RoutineDefinition.MAX_STEPS) return@editDraft draft
            draft.copy(
                steps = draft.steps + DraftStep(newKey(), activityId, defaults(activity)),
                picking = false,
            )
        }
    }

    fun addLibraryStep(recordingId: String) {
        // Only recordings in the library's current list can be added, and an unknown id does
        // nothing.
        val recording = state.value.library.current.firstOrNull { it.id == recordingId } ?: return
        // If building the ref throws, nothing is added.
        val ref = runCatching {
            LibraryRecordingRef(recording.id, recording.revision, recording.sha256, recording.title)
        }.getOrNull() ?: return
        editDraft { draft ->
            if (draft.steps.size >= RoutineDefinition.MAX_STEPS) return@editDraft draft
            draft.copy(
                steps = draft.steps + DraftStep(newKey(), "z4.library-recording", emptyMap(), ref),
                picking = false,
            )
        }
    }

    /** Updates one step in place; everything else about the routine stays put. */
    fun useNewerRecording(key: String) = editDraft { draft ->
        draft.copy(steps = draft.steps.map { step ->
            val newer = step.recording
                ?.takeIf { step.key == key }
                ?.let { state.value.library.newer(it) }
                ?: return@map step
            step.copy(recording = LibraryRecordingRef(newer.id, newer.revision, newer.sha256, newer.title))
        })
    }

    fun removeStep(key: String) = editDraft { draft -> draft.copy(steps = draft.steps.filterNot { it.key == key }) }

    /**
     * Example: with steps [a, b, c], moving c by -1 gives index 2 and target 1; after removeAt(2)
     * and add(1), the list is [a, c, b].
     */
    fun moveStep(key: String, delta: Int) = editDraft { draft ->
        val steps = draft.steps.toMutableList()
        val index = steps.indexOfFirst { it.key == key }
        val target = index + delta
        // A missing key or a target outside the list leaves the draft as it was.
        if (index < 0 || target !in steps.indices) return@editDraft draft
        steps.add(target, steps.removeAt(index))
        draft.copy(steps = steps)
    }

    /**
     * Uses the same filter as setActivityValue: "12a345678" becomes "1234567".
     */
    fun setStepValue(key: String, param: Param, text: String) = editDraft { draft ->
        draft.copy(steps = draft.steps.map { step ->
            if (step.key != key) return@map step
            step.copy(values = step.values + (param to text.filter(Char::isDigit).take(7)))
        })
    }

    /**
     * The draft's parsed definition, or null if anything is incomplete or illegal. Library
     * steps carry their whole ref and need no catalogue activity.
     */
    fun definitionOf(draft: RoutineDraft): RoutineDefinition? {
        val activities = state.value.activities ?: return null
        if (draft.title.isBlank() || draft.steps.isEmpty()) return null
        // A return null inside this map exits definitionOf, so one bad step voids the whole
        // definition.
        val steps = draft.steps.map { step ->
            step.recording?.let {
                return@map RoutineStep(step.key, "z4.library-recording", emptyMap(), it)
            }
            val activity = activities.get(step.activityId) ?: return null
            val values = parse(activity, step.values) ?: return null
            RoutineStep(step.key, step.activityId, values)
        }
        return try {
            // Editing revision 3 produces revision 4, and a constructor rejection becomes null.
            RoutineDefinition(draft.id, draft.baseRevision + 1, draft.title.trim(), steps)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** The core plan for the draft (for live error text and the run action), or null. */
    fun previewOf(draft: RoutineDraft): SessionPlan? {
        // Null both when the draft does not parse and when the planner rejects it.
        val definition = definitionOf(draft) ?: return null
        val activities = state.value.activities ?: return null
        return try {
            RoutinePlanner.plan(definition, activities)
        } catch (_: ContentException) {
            null
        }
    }

    fun save() {
        val state = state.value
        val draft = state.draft ?: return
        // One save at a time.
        if (state.saving) return
        // Saving needs both a definition and a plan that the planner accepts, and otherwise it
        // returns silently.
        val definition = definitionOf(draft) ?: return
        previewOf(draft) ?: return
        // Setting saving first blocks editDraft, closeEditor and a second save until the job
        // finishes.
        update { it.copy(saving = true, message = null) }
        // saveRoutine maps the store's result: Saved closes the draft, a stale revision shows
        // CONFLICT, and on failure the draft stays so the user can retry; saving is always cleared.
        viewModelScope.launch { saveRoutine(definition, draft) }
    }

    /** Returns true when the editor may close (nothing to lose, or already confirmed). */
    fun closeEditor(): Boolean {
        val state = state.value
        val draft = state.draft ?: return true
        if (state.saving) return false
        // A dirty draft needs two calls: the first sets confirmDiscard and returns false, and the
        // second closes the editor.
        if (draft.dirty && !state.confirmDiscard) {
            update { it.copy(confirmDiscard = true) }
            return false
        }
        update { it.copy(draft = null, confirmDiscard = false) }
        cleanUpLibrary()
        return true
    }

    /**
     * Clears the pending confirmation, so the next closeEditor asks again.
     */
    fun keepEditing() = update { it.copy(confirmDiscard = false) }

    /** Each parameter's default as text, blank where the parameter has none. */
    private fun defaults(activity: ActivityDefinition): Map<Param, String> =
        activity.parameters.associate { spec -> spec.param to (spec.default?.toString() ?: "") }

    /** Null when any filled value is unparsable, a default is left blank, or core rejects. */
    private fun parse(
        activity: ActivityDefinition,
        values: Map<Param, String>,
    ): Map<Param, Int>? {
        val parsed = HashMap<Param, Int>()
        for (spec in activity.parameters) {
            // A missing key counts as blank text.
            val text = values[spec.param].orEmpty()
            if (text.isEmpty()) {
                // Example: a parameter with default 5 left as "" voids the map, while a blank
                // field with no default is simply omitted.
                if (spec.default != null) return null // a field with a default must not be left blank
                continue
            }
            parsed[spec.param] = text.toIntOrNull() ?: return null
        }
        return try {
            // The resolved config's values are returned, not the raw parsed map.
            ActivityConfig.resolve(activity, parsed).values
        } catch (_: ContentException) {
            null
        }
    }

    companion object {
        /** Counts an activity's phases with core's rule, so the screen counts like the planner does. */
        fun phaseCount(activity: ActivityDefinition, values: Map<Param, Int>): Int =
            ActivityPhases.count(activity, ActivityConfig(values))

        /**
         * openPlan comes last so callers can pass it as a trailing lambda, and the constructor
         * order differs.
         */
        fun factory(
            repository: CatalogueRepository,
            store: RoutineStore,
            library: RecordingLibrary? = null,
            recordings: RecordingDao? = null,
            openPlan: (SessionPlan) -> Boolean,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // RoutineViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RoutineViewModel(repository, store, openPlan, library, recordings) as T
        }
    }
}
