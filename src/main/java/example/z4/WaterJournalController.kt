/*
 * Runs journal saves for cold exposure and sleep records, keyed by a client token, and publishes
 * each token's outcome as a StateFlow map. submit checks the token and records the request, then
 * launches a coroutine that writes through the store while holding a mutex. The coroutine then
 * replaces the record with the result and refreshes the matching history reader. retry resends a
 * stored request unless it conflicted, and consume drops a finished record to free one of the
 * MAX_FORMS slots.
 */
package example.z4

import eu.z4.core.model.ColdExposure
import eu.z4.core.model.SleepRecord
import example.z4.data.WaterJournalStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class WaterJournalController(
    private val store: WaterJournalStore,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the latest save record per token, and each update builds a new map, so collectors of
     * results always receive a whole snapshot.
     */
    private val outcomes = MutableStateFlow<Map<String, WaterJournalSave>>(emptyMap())
    public val results: StateFlow<Map<String, WaterJournalSave>> = outcomes.asStateFlow()

    /**
     * Held around every store write, so at most one save runs at a time across both record kinds.
     */
    private val writes = Mutex()
    /**
     * Each reader gets the store's change stream and a page loader that takes a cursor, and
     * refresh reloads it after a save.
     */
    public val coldHistory: WaterJournalReader<ColdExposure> = WaterJournalReader(
        scope,
        store.coldChanges(),
    ) { cursor ->
        store.coldPage(cursor)
    }
    public val sleepHistory: WaterJournalReader<SleepRecord> = WaterJournalReader(
        scope,
        store.sleepChanges(),
    ) { cursor ->
        store.sleepPage(cursor)
    }

    private fun refresh(request: WaterJournalMutation) {
        when (request) {
            is WaterJournalMutation.Cold -> coldHistory.refresh()
            is WaterJournalMutation.Sleep -> sleepHistory.refresh()
        }
    }

    /**
     * Returns false for a bad token, a reused token with a different request, or a full table, and
     * returns true when a save starts or one already exists.
     */
    public fun submit(request: WaterJournalMutation): Boolean {
        if (
            request.token.isBlank() ||
            request.token.length > 100
        ) {
            return false
        }
        // A tracked token must carry an equal request, and a new token needs a free slot, so with
        // 20 entries tracked it is refused until consume removes one.
        val known = outcomes.value[request.token]
        if (known != null) {
            if (known.request != request) return false
            // Already in flight or finished: nothing to resubmit.
            if (known.saving || known.saved || known.conflict) return true
        } else if (outcomes.value.size >= MAX_FORMS) {
            return false
        }
        outcomes.update { current -> current + (request.token to WaterJournalSave(request)) }

        scope.launch {
            try {
                val saved = writes.withLock {
                    when (request) {
                        is WaterJournalMutation.Cold -> store.saveCold(
                            request.token,
                            request.expected,
                            request.value,
                        )

                        is WaterJournalMutation.Sleep -> store.saveSleep(
                            request.token,
                            request.expected,
                            request.value,
                        )
                    }
                }
                // A false result from the store is recorded as a conflict, which later makes retry
                // refuse that token.
                outcomes.update { current ->
                    current + (
                        request.token to WaterJournalSave(
                            request = request,
                            saving = false,
                            saved = saved,
                            conflict = !saved,
                        )
                        )
                }
                // The history reloads after both success and failure, so it matches whatever the
                // store now holds.
                refresh(request)
            } catch (failure: Exception) {
                // Rethrowing cancellation stops the coroutine without writing a failure record.
                if (failure is CancellationException) throw failure
                // A failed write keeps the original request with saving false, so consume can drop
                // it.
                outcomes.update { current ->
                    current + (
                        request.token to
                            WaterJournalSave(request = request, saving = false)
                        )
                }
                refresh(request)
            }
        }
        return true
    }

    public fun retry(token: String): Boolean {
        val previous = outcomes.value[token] ?: return false
        // Conflicted saves are never resent, and for any other record submit decides whether a new
        // save starts.
        if (previous.conflict) return false
        return submit(previous.request)
    }

    public fun consume(token: String): Boolean {
        // A record that is still saving cannot be dropped, while an unknown token still returns
        // true.
        if (outcomes.value[token]?.saving == true) return false
        outcomes.update { current -> current - token }
        return true
    }

    public companion object {
        public const val MAX_FORMS: Int = 20
    }
}
