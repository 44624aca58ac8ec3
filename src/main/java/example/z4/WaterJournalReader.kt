/*
 * Pages through journal history with a stack of cursors and publishes each loaded page through the
 * history state flow. A coroutine collects changes and returns to the newest page on every
 * emission. If that flow errors, it marks the state failed, and refresh or retryReadings then
 * relaunch the watch. Each read cancels the previous load and bumps a generation counter, so only
 * the latest result is published.
 */
package example.z4

import example.z4.data.WaterJournalCursor
import example.z4.data.WaterJournalPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WaterJournalReader<T : Any>(
    private val scope: CoroutineScope,
    private val changes: Flow<Unit>,
    private val load: suspend (WaterJournalCursor?) -> WaterJournalPage<T>,
) {
    private val state = MutableStateFlow(WaterJournalHistory<T>())
    val history: StateFlow<WaterJournalHistory<T>> = state.asStateFlow()
    /**
     * Starts with null for the newest page. older pushes a cursor and newer pops one, so a size
     * above one means newer pages exist.
     */
    private val cursors = mutableListOf<WaterJournalCursor?>(null)
    private var pageJob: Job? = null
    private var generation = 0L
    private var watchFailed = false
    private var watchJob: Job? = null

    init {
        watch()
    }

    private fun watch() {
        watchJob?.cancel()
        watchJob = scope.launch {
            changes
                .catch {
                    watchFailed = true
                    // After the flow fails, collection stops, so refresh must relaunch watch
                    // rather than only reset.
                    reset()
                }
                .collect {
                    watchFailed = false
                    reset()
                }
        }
    }

    fun refresh() {
        if (watchFailed) watch() else reset()
    }

    fun retryReadings() {
        watch()
        reset()
    }

    fun older() {
        // Paging is blocked while loading or after a failure, so only refresh or retryReadings
        // clears a failed state.
        if (state.value.loading || state.value.failed) return
        val cursor = state.value.page.older ?: return
        cursors += cursor
        read()
    }

    fun newer() {
        if (state.value.loading || state.value.failed || cursors.size == 1) return
        cursors.removeAt(cursors.lastIndex)
        read()
    }

    internal fun reset() {
        cursors.clear()
        cursors += null
        read()
    }

    private fun read() {
        generation += 1
        // Results of superseded loads are ignored by comparing against this value.
        val expected = generation
        val cursor = cursors.last()
        pageJob?.cancel()
        // Keeps the previous page visible while loading. Until the load ends, failed reflects only
        // the watch.
        state.update { it.copy(loading = true, failed = watchFailed, hasNewer = cursors.size > 1) }
        pageJob = scope.launch {
            try {
                val page = load(cursor)
                if (expected == generation) {
                    state.value = WaterJournalHistory(
                        page = page,
                        loading = false,
                        failed = watchFailed,
                        hasNewer = cursors.size > 1,
                    )
                }
            } catch (failure: Exception) {
                // A superseded load is cancelled, and rethrowing lets it stop without marking the
                // history failed.
                if (failure is CancellationException) throw failure
                if (expected == generation) state.update { it.copy(loading = false, failed = true) }
            }
        }
    }
}
