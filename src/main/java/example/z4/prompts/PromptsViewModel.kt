/*
 * Keeps the prompt settings screen state in one StateFlow, filled from the store's config stream
 * and its 12 most recent entries. Every settings change passes a pure config transform to save,
 * which refuses to write before a readable config has loaded, runs the write under a mutex,
 * records failures by key, counts in-flight writes and reschedules prompts through refresh on
 * success. Schedule edits live in a draft inside the state. saveDraft validates the draft and
 * merges it field by field into the stored schedule. Fields the user did not touch keep whatever
 * the store holds when the write runs.
 */
package example.z4.prompts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.z4.core.model.PromptOutcome
import eu.z4.core.model.PromptSchedule
import eu.z4.core.model.PromptWindow
import eu.z4.core.model.QuietHours
import example.z4.R
import example.z4.data.PromptConfig
import example.z4.data.PromptStore
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Application is passed to every PromptEngine call that needs a context, and the store is both
 * observed and written through.
 */
class PromptsViewModel(private val app: Application, internal val store: PromptStore) :
    AndroidViewModel(app) {

    companion object {
        /**
         * The factory always builds a new PromptsViewModel from the given app and store, whatever
         * modelClass is requested.
         */
        fun factory(app: Application, store: PromptStore): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = PromptsViewModel(app, store) as T
            }
    }

    /**
     * All state changes go through update, so changes from the store collectors, save coroutines
     * and UI calls are applied one at a time to the latest value.
     */
    internal val _state = MutableStateFlow(PromptsUiState())
    val state: StateFlow<PromptsUiState> = _state.asStateFlow()
    /**
     * Serializes config writes so each mutateConfig reads the result of the previous one and rapid
     * edits cannot overwrite each other.
     */
    internal val edits = Mutex()
    /**
     * Tokens of drafts whose save is in flight. saveDraft returns early for a token found here, so
     * a repeated tap does not queue a second write.
     */
    private val pendingDrafts = mutableSetOf<String>()
    /**
     * Keys of saves that failed. A success removes only its own key, and saveFailed is recomputed
     * from what is left. Stepper keys carry a random UUID, so a failed step stays here until
     * acknowledgeFailures or a successful reset clears the set.
     */
    private val failedRequests = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            // Each emission reloads the config under the edits lock and then refreshes, so next
            // and canNotify are filled once the config has loaded.
            store.observe().collect(LoadCollector(this@PromptsViewModel))
        }
        viewModelScope.launch {
            // Feeds the 12 most recent entries straight into the state.
            store.recent(12).collect { entries ->
                _state.update { it.copy(recent = entries) }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // A failed reschedule leaves next as null instead of propagating. canNotify is read
            // again on every refresh.
            val status = runCatching { PromptEngine.reschedule(app) }.getOrNull()
            _state.update { it.copy(next = status?.next, canNotify = PromptEngine.canNotify(app)) }
        }
    }

    private fun save(
        key: String,
        change: (PromptConfig) -> PromptConfig,
        after: () -> Unit = {},
        failed: () -> Unit = {},
        finished: () -> Unit = {},
    ) {
        // Before the first Ready emission, or while the config is unreadable, the write fails at
        // once without touching the store. failed and finished are still called, in that order, so
        // callers always get their cleanup.
        if (!_state.value.loaded || _state.value.unreadable) {
            failedRequests += key
            _state.update { it.copy(saveFailed = true) }
            failed()
            finished()
            return
        }
        // The counter is raised before the coroutine starts and lowered exactly once in finally,
        // whether the write succeeds, fails or is cancelled.
        _state.update { it.copy(pendingWrites = it.pendingWrites + 1) }
        viewModelScope.launch {
            try {
                edits.withLock {
                    // The Ready result is applied directly, so the state shows the write without
                    // waiting for the observe stream to emit it.
                    val loaded = PromptEngine.mutateConfig(store, change)
                    apply(loaded)
                    failedRequests -= key
                    _state.update { it.copy(saveFailed = failedRequests.isNotEmpty()) }
                    // after and refresh run while the lock is held. refresh only launches a
                    // coroutine, so rescheduling does not keep later writes waiting.
                    after()
                    refresh()
                }
            } catch (failure: Exception) {
                // java.util.concurrent.CancellationException is the type kotlinx coroutines use
                // for cancellation, so rethrowing it lets cancellation proceed rather than being
                // counted as a failed save.
                if (failure is CancellationException) throw failure
                failedRequests += key
                _state.update { it.copy(saveFailed = true) }
                failed()
            } finally {
                _state.update { it.copy(pendingWrites = it.pendingWrites - 1) }
                finished()
            }
        }
    }

    /**
     * Dismisses all recorded failures at once, including stepper failures whose unique keys no
     * later success would remove.
     */
    fun acknowledgeFailures() {
        failedRequests.clear()
        _state.update { it.copy(saveFailed = false) }
    }

    /**
     * Proceeds only while the state is unreadable, nothing is saving and the caller's token
     * matches the current one, so a confirmation for an earlier unreadable state is ignored.
     */
    fun preserveUnreadableAndReset(expectedToken: String) {
        val current = _state.value
        val token = current.unreadableToken ?: return
        if (!current.unreadable || current.saving || token != expectedToken) return
        _state.update { it.copy(pendingWrites = it.pendingWrites + 1) }
        viewModelScope.launch {
            try {
                edits.withLock {
                    val loaded = PromptEngine.resetUnreadableConfig(store, token)
                    apply(loaded)
                    // A successful reset replaces the whole config, so every earlier failure is
                    // dropped along with it.
                    failedRequests.clear()
                    _state.update { it.copy(saveFailed = false) }
                    refresh()
                }
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                failedRequests += "reset"
                _state.update { it.copy(saveFailed = true) }
            } finally {
                _state.update { it.copy(pendingWrites = it.pendingWrites - 1) }
            }
        }
    }

    /**
     * Mirrors the Ready branch of the store collector, so a write result and an observed emission
     * leave the state identical.
     */
    internal fun apply(loaded: PromptStore.Loaded.Ready) {
        _state.update {
            it.copy(loaded = true, unreadable = false, unreadableToken = null, configRevision = loaded.revision, config = loaded.config)
        }
    }

    fun setEnabled(enabled: Boolean) {
        // The channel is created before the write starts, whether or not the save later succeeds.
        if (enabled) PromptEngine.ensureChannel(app)
        save("policy.enabled", { it.copy(policy = it.policy.copy(enabled = enabled)) })
    }

    /**
     * Passing null for either time turns quiet hours off.
     */
    fun setQuietHours(start: LocalTime?, end: LocalTime?) =
        save("policy.quietHours", { config ->
            config.copy(
                policy = config.policy.copy(
                    quietHours = if (start != null && end != null) QuietHours(start, end) else null,
                ),
            )
        })

    /**
     * Out-of-range input is clamped, not rejected: 0 becomes 1 and 2000 becomes 1440.
     */
    fun setMinGap(minutes: Int) =
        save("policy.minGap", { it.copy(policy = it.policy.copy(minGapMinutes = minutes.coerceIn(1, 1440))) })

    fun setDailyCap(cap: Int) =
        save("policy.dailyCap", { it.copy(policy = it.policy.copy(dailyCap = cap.coerceIn(1, 24))) })

    fun setSnoozeMinutes(minutes: Int) =
        save("policy.snoozeMinutes", { it.copy(policy = it.policy.copy(snoozeMinutes = minutes.coerceIn(1, 240))) })

    fun setMaxSnoozes(count: Int) =
        save("policy.maxSnoozes", { it.copy(policy = it.policy.copy(maxSnoozes = count.coerceIn(0, 3))) })

    /**
     * The delta is added to the value stored when the write runs under the lock, so three quick +5
     * taps add 15. Widening to Long keeps an extreme delta from wrapping: 24 + Int.MAX_VALUE as
     * Int would go negative and clamp to 1, but as Long it clamps to 24.
     */
    fun adjustMinGap(delta: Int) =
        save("stepper.minGap.${UUID.randomUUID()}", { config ->
            config.copy(
                policy = config.policy.copy(
                    minGapMinutes = (config.policy.minGapMinutes.toLong() + delta).coerceIn(1L, 1440L).toInt(),
                ),
            )
        })

    fun adjustDailyCap(delta: Int) =
        save("stepper.dailyCap.${UUID.randomUUID()}", { config ->
            config.copy(
                policy = config.policy.copy(
                    dailyCap = (config.policy.dailyCap.toLong() + delta).coerceIn(1L, 24L).toInt(),
                ),
            )
        })

    fun adjustSnoozeMinutes(delta: Int) =
        save("stepper.snoozeMinutes.${UUID.randomUUID()}", { config ->
            config.copy(
                policy = config.policy.copy(
                    snoozeMinutes = (config.policy.snoozeMinutes.toLong() + delta).coerceIn(1L, 240L).toInt(),
                ),
            )
        })

    fun adjustMaxSnoozes(delta: Int) =
        save("stepper.maxSnoozes.${UUID.randomUUID()}", { config ->
            config.copy(
                policy = config.policy.copy(
                    maxSnoozes = (config.policy.maxSnoozes.toLong() + delta).coerceIn(0L, 3L).toInt(),
                ),
            )
        })

    /**
     * If quiet hours are off, the check throws inside the transform, so save records a failure and
     * nothing is written.
     */
    fun setQuietStart(start: LocalTime) =
        save("policy.quietStart", { config ->
            val quiet = checkNotNull(config.policy.quietHours) { "Quiet hours were disabled" }
            config.copy(policy = config.policy.copy(quietHours = quiet.copy(start = start)))
        })

    fun setQuietEnd(end: LocalTime) =
        save("policy.quietEnd", { config ->
            val quiet = checkNotNull(config.policy.quietHours) { "Quiet hours were disabled" }
            config.copy(policy = config.policy.copy(quietHours = quiet.copy(end = end)))
        })

    /**
     * Pause ends are computed in the engine's zone and clock. TODAY ends at the next midnight.
     * THREE_DAYS paused on Monday at 15:00 ends Thursday at 00:00. UNTIL_RESUMED never expires.
     */
    fun pause(kind: Pause) {
        val zone = PromptEngine.zone()
        val today = Instant.ofEpochMilli(PromptEngine.clock()).atZone(zone).toLocalDate()
        val until = when (kind) {
            Pause.TODAY -> today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            Pause.THREE_DAYS -> today.plusDays(3).atStartOfDay(zone).toInstant().toEpochMilli()
            Pause.UNTIL_RESUMED -> Long.MAX_VALUE
        }
        save("policy.pause", { it.copy(policy = it.policy.copy(pausedUntilMs = until)) })
    }

    /**
     * Uses the same key as pause, so a successful resume also clears a failed pause from the
     * failure set.
     */
    fun resume() = save("policy.pause", { it.copy(policy = it.policy.copy(pausedUntilMs = null)) })

    /**
     * A failed skip is ignored, but refresh still runs so the next time shown is current.
     */
    fun skipNext() {
        viewModelScope.launch {
            runCatching { PromptEngine.skipNext(app) }
            refresh()
        }
    }

    /**
     * A null id marks the draft as new, so saveDraft derives the id from the draft's token.
     */
    fun newSchedule() =
        _state.update {
            it.copy(
                draft = ScheduleDraft(
                    id = null,
                    title = "",
                    target = null,
                    days = DayOfWeek.entries.toSet(),
                    start = LocalTime.of(9, 0),
                    end = LocalTime.of(11, 0),
                    random = true,
                ),
            )
        }

    /**
     * Does nothing for an unknown id. base keeps the schedule as it was when opened, for the
     * field-wise merge in saveDraft.
     */
    fun editSchedule(id: String) {
        val schedule = _state.value.config.schedules.firstOrNull { it.id == id } ?: return
        _state.update {
            it.copy(
                draft = ScheduleDraft(
                    id = schedule.id,
                    title = schedule.title,
                    target = schedule.target,
                    days = schedule.days,
                    start = schedule.window.start,
                    end = schedule.window.end,
                    random = !schedule.window.fixed,
                    base = schedule,
                ),
            )
        }
    }

    /**
     * Edits are ignored while the draft is saving. Any accepted edit clears the error message.
     */
    fun updateDraft(change: (ScheduleDraft) -> ScheduleDraft) {
        _state.update { current ->
            val draft = current.draft ?: return@update current
            if (draft.saving) {
                current
            } else {
                val next = change(draft)
                // After a failed save (submitted is set), each field the user changes joins
                // retryFields. The next attempt then writes that field even if it now equals the
                // base.
                val semanticEdits = draft.submitted
                    ?.let { failed ->
                        buildSet {
                            if (draft.title != next.title) add("title")
                            if (draft.target != next.target) add("target")
                            if (draft.days != next.days) add("days")
                            if (draft.start != next.start || draft.end != next.end || draft.random != next.random) add("window")
                        }
                    }
                    .orEmpty()
                current.copy(draft = next.copy(error = null, retryFields = draft.retryFields + semanticEdits))
            }
        }
    }

    fun cancelDraft() = _state.update { it.copy(draft = null) }

    fun saveDraft() {
        val draft = _state.value.draft ?: return
        if (draft.token in pendingDrafts) return
        // A fixed window collapses to its start time, so only a random window needs an end after
        // its start.
        val end = if (draft.random) draft.end else draft.start
        val error = when {
            draft.title.isBlank() || draft.title.trim().length > 80 -> R.string.prompt_error_name
            draft.target == null -> R.string.prompt_error_target
            draft.days.isEmpty() -> R.string.prompt_error_days
            draft.random && !end.isAfter(draft.start) -> R.string.prompt_error_window
            // Only new schedules are capped at 24. The cap is skipped when this draft's derived id
            // is already stored, because the save would replace that entry instead of adding one.
            draft.id == null &&
                _state.value.config.schedules.size >= 24 &&
                _state.value.config.schedules.none { it.id == "prompt-${draft.token}" } ->
                R.string.prompt_error_limit
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(draft = draft.copy(error = error)) }
            return
        }
        // A new draft's id is derived from its token, so retries of the same draft target the same
        // schedule and do not add duplicates.
        val schedule = PromptSchedule(
            id = draft.id ?: "prompt-${draft.token}",
            title = draft.title.trim(),
            target = checkNotNull(draft.target),
            days = draft.days,
            window = PromptWindow(draft.start, end),
        )
        // The token is registered before save, and finished always removes it, even when save
        // rejects the write at once.
        pendingDrafts += draft.token
        _state.update { current ->
            current.draft
                ?.takeIf { it.token == draft.token }
                ?.let { active -> current.copy(draft = active.copy(error = null, saving = true)) }
                ?: current
        }
        // With a base or a failed submission, and the schedule still stored, each field comes from
        // the draft only when it changed from that base or awaits a retry; otherwise the stored
        // value stays. So renaming alone keeps days that another write changed meanwhile. Without
        // a base the whole schedule is written, keeping any stored enabled flag or defaulting to
        // true.
        save(
            key = "draft.${draft.token}",
            change = { config ->
                val existing = config.schedules.firstOrNull { it.id == schedule.id }
                check(draft.base == null || existing != null) { "This prompt was removed" }
                val committed = (draft.base ?: draft.submitted)
                    ?.takeIf { existing != null }
                    ?.let { base ->
                        checkNotNull(existing).copy(
                            title = schedule.title.takeIf { draft.fieldChanged("title", schedule, base) } ?: existing.title,
                            target = schedule.target.takeIf { draft.fieldChanged("target", schedule, base) } ?: existing.target,
                            days = schedule.days.takeIf { draft.fieldChanged("days", schedule, base) } ?: existing.days,
                            window = schedule.window.takeIf { draft.fieldChanged("window", schedule, base) } ?: existing.window,
                        )
                    }
                    ?: schedule.copy(enabled = existing?.enabled ?: true)
                config.copy(
                    schedules = if (existing == null) config.schedules + committed else config.schedules.map {
                        // Replaces the schedule in place, keeping the list order.
                        if (it.id == committed.id) committed else it
                    },
                )
            },
            after = {
                _state.update { current ->
                    if (current.draft?.token == draft.token) current.copy(draft = null) else current
                }
            },
            failed = {
                _state.update { current ->
                    val active = current.draft
                    // The first failed attempt is kept as submitted, so later attempts merge
                    // against what was tried rather than against nothing.
                    if (active?.token == draft.token) {
                        current.copy(
                            draft = active.copy(
                                error = R.string.prompts_save_failed,
                                submitted = active.submitted ?: schedule,
                            ),
                        )
                    } else {
                        current
                    }
                }
            },
            finished = {
                pendingDrafts -= draft.token
                _state.update { current ->
                    current.draft
                        ?.takeIf { it.token == draft.token }
                        ?.let { current.copy(draft = it.copy(saving = false)) }
                        ?: current
                }
            },
        )
    }

    /**
     * Throws when the schedule is gone, so toggling a deleted schedule is reported as a failure
     * rather than silently doing nothing.
     */
    fun setScheduleEnabled(id: String, enabled: Boolean) =
        save("schedule.$id.enabled", { config ->
            check(config.schedules.any { it.id == id }) { "This prompt was removed" }
            config.copy(
                schedules = config.schedules.map {
                    if (it.id == id) it.copy(enabled = enabled) else it
                },
            )
        })

    /**
     * Removing an id that is not stored writes an unchanged list and counts as a success.
     */
    fun removeSchedule(id: String) =
        save("schedule.$id.remove", { config ->
            config.copy(schedules = config.schedules.filterNot { it.id == id })
        })

    /**
     * The target is published only when the engine accepts the response. It is read from a fresh
     * load and is null if the schedule no longer exists; consumeOpening clears it.
     */
    fun open(occurrence: String, scheduleId: String, date: LocalDate, deliveryId: Long) {
        viewModelScope.launch {
            val accepted = runCatching {
                PromptEngine.respond(app, occurrence, scheduleId, date, PromptOutcome.OPENED, deliveryId)
            }.getOrDefault(false)
            if (!accepted) return@launch
            val loaded = store.load() as? PromptStore.Loaded.Ready
            val target = loaded?.config?.schedules?.firstOrNull { it.id == scheduleId }?.target
            _state.update { it.copy(opening = target) }
        }
    }

    /**
     * Clears the one-shot target so the screen does not open it again.
     */
    fun consumeOpening() = _state.update { it.copy(opening = null) }

    /**
     * Chooses how long pause sets pausedUntilMs for.
     */
    enum class Pause { TODAY, THREE_DAYS, UNTIL_RESUMED }

    // A field is taken from the draft when a retry is pending for it or the user changed it from the base.
    private fun ScheduleDraft.fieldChanged(field: String, next: PromptSchedule, base: PromptSchedule): Boolean = when (field) {
        "title" -> retryFields.contains(field) || next.title != base.title
        "target" -> retryFields.contains(field) || next.target != base.target
        "days" -> retryFields.contains(field) || next.days != base.days
        "window" -> retryFields.contains(field) || next.window != base.window
        else -> false
    }
}
