/*
 * Runs the supplied write through the service's retrying helper, labelled "finish", under the
 * ledger lock, after the writes queued before it.
 */
package example.z4.media

import kotlinx.coroutines.sync.withLock

internal class PlaybackServiceFinishWrite(
    private val service: PlaybackService,
    private val write: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        service.ledgerLock.withLock { service.retrying("finish", write) }
    }
}
