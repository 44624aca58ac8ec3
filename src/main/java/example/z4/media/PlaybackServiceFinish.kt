/*
 * Switches to the service's IO context before handing the write to PlaybackServiceFinishWrite, so
 * the caller suspends until that finishes.
 */
package example.z4.media

import kotlinx.coroutines.withContext

internal class PlaybackServiceFinish(
    private val service: PlaybackService,
    private val write: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        withContext(service.io) {
            PlaybackServiceFinishWrite(
                service = service,
                write = write,
            )()
        }
    }
}
