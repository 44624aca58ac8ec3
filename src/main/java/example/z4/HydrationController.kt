/*
 * Tracks water intake additions, hydration settings saves, edits to logged water and a paged water
 * history, all on top of a FoodStore and run in the given coroutine scope. Each operation
 * publishes its progress through a private MutableStateFlow that is exposed read-only, and results
 * are also kept per event id or per caller token until the caller consumes them. Additions are
 * queued in pending, written one at a time under addLock, and reported through the added callback.
 * History pages are reloaded whenever the store's water change stream emits.
 */
package example.z4

import eu.z4.core.model.HydrationField
import eu.z4.core.model.HydrationSettings
import eu.z4.core.model.WaterEvent
import eu.z4.core.model.applyFields
import example.z4.data.FoodStore
import example.z4.data.WaterCursor
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HydrationController(
    private val store: FoodStore,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val zone: () -> ZoneId,
    private val added: (WaterEvent) -> Unit,
    private val changed: (String) -> Unit,
) {
    /**
     * Each increment restarts the settings collection through flatMapLatest, dropping the previous
     * collection and any earlier failure.
     */
    private val settingsReload = MutableStateFlow(0L)
    val settings: StateFlow<HydrationSettingsLoad> = settingsReload.flatMapLatest {
        store.hydrationSettings()
            .map { HydrationSettingsLoad(it) }
            .catch { emit(HydrationSettingsLoad(failed = true)) }
    }.stateIn(scope, SharingStarted.Eagerly, HydrationSettingsLoad())
    /**
     * Additions that are in flight or have failed, at most MAX_PENDING of them; an addition leaves
     * the list only after it is stored or dismissed.
     */
    private val pending = MutableStateFlow<List<WaterAddition>>(emptyList())
    val additions: StateFlow<List<WaterAddition>> = pending.asStateFlow()
    /**
     * Entries exist only for additions enqueued with retainAcknowledgement, because updateCustom
     * never creates a key.
     */
    private val customOutcomes = MutableStateFlow<Map<String, CustomWaterSave>>(emptyMap())
    val customResults: StateFlow<Map<String, CustomWaterSave>> = customOutcomes.asStateFlow()
    private val settingSave = MutableStateFlow<HydrationSave?>(null)
    val savedSettings: StateFlow<HydrationSave?> = settingSave.asStateFlow()
    /**
     * Per-token settings results, so a token that has already saved is not submitted again.
     */
    private val settingResults = MutableStateFlow<Map<String, HydrationSave>>(emptyMap())
    val settingsResults: StateFlow<Map<String, HydrationSave>> = settingResults.asStateFlow()
    private val editing = MutableStateFlow<WaterEdit?>(null)
    val edit: StateFlow<WaterEdit?> = editing.asStateFlow()
    private val editOutcomes = MutableStateFlow<Map<String, WaterEdit>>(emptyMap())
    val editResults: StateFlow<Map<String, WaterEdit>> = editOutcomes.asStateFlow()
    private val historyState = MutableStateFlow(WaterHistory())
    val history: StateFlow<WaterHistory> = historyState.asStateFlow()
    private val addLock = Mutex()
    private val settingsLock = Mutex()
    /**
     * Stack of page cursors in which the bottom null entry stands for the newest page; older
     * pushes and newer pops.
     */
    private val cursors = mutableListOf<WaterCursor?>(null)
    private var pageJob: Job? = null
    /**
     * Bumped by every loadPage, so only the latest launched load may write historyState.
     */
    private var pageGeneration = 0L
    /**
     * Highest addition sequence already reported through added.
     */
    private var lastAcknowledgedAddition = 0L
    private var nextAddition = 0L

    private var watchJob: Job? = null
    /**
     * Set when the change stream fails, so page states report failed and refreshHistory restarts
     * the watcher.
     */
    private var watchFailed = false

    init {
        startWatcher()
    }

    private fun startWatcher() {
        watchJob?.cancel()
        watchJob = scope.launch {
            // Every emission, and also a failure, resets history to the first page.
            store.waterChanges()
                .catch { watchFailed = true; resetHistory() }
                .collect { watchFailed = false; resetHistory() }
        }
    }

    fun retryReadings() {
        // Bumping the counter makes settings drop the old collection and start a new one.
        settingsReload.update { it + 1L }
        startWatcher()
    }

    fun add(ml: Int): Boolean {
        // Returns false without queueing if building the WaterEvent throws for these values.
        val event = runCatching { WaterEvent(id = UUID.randomUUID().toString(), millilitres = ml, drankAtMs = now(), zoneId = zone().id) }.getOrNull() ?: return false
        return enqueue(event)
    }

    fun enqueue(event: WaterEvent, retainAcknowledgement: Boolean = false): Boolean {
        // Only events with revision 0 are accepted as new additions.
        if (event.revision != 0L) return false
        customOutcomes.value[event.id]?.let { known ->
            if (known.dismissed) return false
            // A saved addition counts as accepted again only when the exact same event is offered;
            // a dismissed one is always refused.
            if (known.saved) return known.event == event
        }
        // A duplicate id is not submitted twice and returns true only if the event is identical.
        pending.value.find { it.event.id == event.id }?.let { return it.event == event }
        if (pending.value.size >= MAX_PENDING) return false
        val request = WaterAddition(event = event, sequence = ++nextAddition)
        // Registered before submit so updateCustom can track saving and saved for this id.
        if (retainAcknowledgement) customOutcomes.update { it + (event.id to CustomWaterSave(event)) }
        pending.update { it + request }
        submit(request)
        return true
    }

    fun retryCustom(event: WaterEvent): Boolean {
        // An id that is already known must match the same event: returns true if it was saved and
        // false if it was dismissed or the event differs.
        customOutcomes.value[event.id]?.let { known ->
            if (known.event != event || known.dismissed) return false
            if (known.saved) return true
        }
        pending.value.find { it.event.id == event.id }?.let { request ->
            if (request.event != event) return false
            // retry does nothing if this addition is already saving, yet the call still returns
            // true.
            retry(event.id)
            return true
        }
        return enqueue(event, retainAcknowledgement = true)
    }

    fun consumeCustom(id: String) {
        // Drops the result unless it is still saving, so the caller cannot clear an addition that
        // is in flight.
        customOutcomes.update { results -> results[id]?.takeIf { it.saving }?.let { results } ?: results - id }
    }

    private fun updateCustom(event: WaterEvent, saving: Boolean, saved: Boolean = false) {
        customOutcomes.update { outcomes ->
            if (!outcomes.containsKey(event.id)) return@update outcomes
            outcomes + (event.id to CustomWaterSave(event, saving, saved))
        }
    }

    fun retry(id: String) {
        // Additions that are already saving are skipped, so one event never has two writes running
        // at once.
        val request = pending.value.find { it.event.id == id && !it.saving } ?: return
        pending.update { results -> results.map { if (it.event.id == id) it.copy(saving = true) else it } }
        submit(request)
    }

    fun dismiss(id: String) {
        // Only idle additions can be dismissed, and marking the custom outcome dismissed makes
        // later enqueue or retryCustom calls for this id fail.
        if (pending.value.none { it.event.id == id && !it.saving }) return
        pending.update { results -> results.filterNot { it.event.id == id && !it.saving } }
        customOutcomes.update { outcomes -> outcomes[id]?.let { outcomes + (id to it.copy(saving = false, dismissed = true)) } ?: outcomes }
    }

    private fun submit(request: WaterAddition) {
        val event = request.event
        updateCustom(event, true)
        scope.launch {
            try {
                // addLock makes the store writes run one after another.
                addLock.withLock { store.addWaterOnce(event) }
                // Every stored addition is reported, a retried older one too; the highest
                // sequence reported is kept.
                lastAcknowledgedAddition = maxOf(lastAcknowledgedAddition, request.sequence)
                added(event)
                updateCustom(event, false, true)
                pending.update { results -> results.filterNot { it.event.id == event.id } }
            } catch (failure: Exception) {
                // Rethrown so cancellation of the scope is not handled as a failed save.
                if (failure is CancellationException) throw failure
                updateCustom(event, false)
                // Clearing saving lets retry or dismiss act on this addition again.
                pending.update { results -> results.map { if (it.event.id == event.id) it.copy(saving = false) else it } }
            }
        }
    }

    fun saveSettings(token: String, value: HydrationSettings, fields: Set<HydrationField>) {
        // Refuses a new save while any settings save is running, or when this token has already
        // been saved.
        if (settingSave.value?.saving == true || settingResults.value[token]?.saved == true) return
        val intent = fields.toSet()
        recordSettings(HydrationSave(token))
        scope.launch {
            try {
                settingsLock.withLock {
                    // settingsLock makes overlapping read-modify-write mutations of the stored
                    // settings run one after another.
                    store.mutateHydration { current -> current.applyFields(value, intent) }
                }
                recordSettings(HydrationSave(token, saving = false, saved = true))
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                recordSettings(HydrationSave(token, saving = false))
            }
        }
    }

    private fun recordSettings(result: HydrationSave) {
        // The latest result is published on its own and also recorded under its token.
        settingSave.value = result
        settingResults.update { it + (result.token to result) }
    }

    fun consumeSettings(token: String) {
        settingResults.update { results -> results[token]?.takeIf { it.saving }?.let { results } ?: results - token }
    }

    private fun recordEdit(result: WaterEdit) {
        editing.value = result
        editOutcomes.update { it + (result.token to result) }
    }

    fun consumeEdit(token: String) {
        editOutcomes.update { results -> results[token]?.takeIf { it.saving }?.let { results } ?: results - token }
    }

    /**
     * A failed watcher is restarted, and history reloads on its next emission; otherwise the
     * current first page is reloaded straight away.
     */
    fun refreshHistory() = if (watchFailed) startWatcher() else resetHistory()

    private fun resetHistory() {
        cursors.clear()
        cursors += null
        loadPage()
    }

    fun older() {
        if (historyState.value.loading) return
        val next = historyState.value.page.older ?: return
        cursors += next
        loadPage()
    }

    fun newer() {
        // A stack of size 1 is already at the newest page.
        if (historyState.value.loading || cursors.size == 1) return
        cursors.removeAt(cursors.lastIndex)
        loadPage()
    }

    private fun loadPage() {
        val generation = ++pageGeneration
        val cursor = cursors.last()
        // The previous load is cancelled, and the generation check also ignores any result it has
        // already produced.
        pageJob?.cancel()
        // hasNewer is true whenever a cursor sits above the null entry.
        historyState.update { it.copy(loading = true, failed = watchFailed, hasNewer = cursors.size > 1) }
        pageJob = scope.launch {
            try {
                val loaded = store.waterPage(cursor)
                // Ignore results of a page load that has since been superseded.
                if (generation == pageGeneration) historyState.value = WaterHistory(loaded, false, watchFailed, cursors.size > 1)
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                if (generation == pageGeneration) historyState.update { it.copy(loading = false, failed = true) }
            }
        }
    }

    fun correct(token: String, expected: WaterEvent, ml: Int, atMs: Long, zoneId: String) = change(token, expected) {
        store.correctWater(expected, ml, atMs, zoneId)
    }

    fun remove(token: String, expected: WaterEvent) = change(token, expected) {
        store.deleteWater(expected)
    }

    private fun change(token: String, expected: WaterEvent, action: suspend () -> Boolean) {
        // Only one edit may run at a time, and a token that has already saved is not applied
        // twice.
        if (editing.value?.saving == true || editOutcomes.value[token]?.saved == true) return
        recordEdit(WaterEdit(token))
        scope.launch {
            try {
                val done = action()
                // A false result from the store counts as a conflict: changed is not called, and
                // history is refreshed to show the current data.
                if (done) changed(expected.id)
                recordEdit(WaterEdit(token, saving = false, saved = done, conflict = !done))
                if (!done) refreshHistory()
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                recordEdit(WaterEdit(token, saving = false))
            }
        }
    }

    companion object {
        const val MAX_PENDING = 20
    }
}
