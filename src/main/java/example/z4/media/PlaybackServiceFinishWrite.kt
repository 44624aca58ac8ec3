/*
 * Runs the supplied write through the service's retrying helper, labelled "finish".
 */
package example.z4.media

internal class PlaybackServiceFinishWrite(
    private val service: PlaybackService,
    private val write: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        service.retrying("finish", write)
    }
}
