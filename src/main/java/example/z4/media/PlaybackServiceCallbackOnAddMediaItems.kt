/*
 * Resolves requested media items into playable ones and completes the given future with the full
 * list or the first failure. Ids starting with the phase prefix go to the service's phase
 * resolver, and items that already carry a URI pass through unchanged. Other ids are parsed as
 * recording keys and loaded on the IO context. Each is then checked against any requested revision
 * and rebuilt with a file URI and metadata. Once every item resolved, a running timer is cleared.
 * Any exception stops the loop and reaches the caller only through the future.
 */
package example.z4.media

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.withContext

internal class PlaybackServiceCallbackOnAddMediaItems(
    private val mediaItems: List<MediaItem>,
    private val service: PlaybackService,
    private val result: SettableFuture<MutableList<MediaItem>>,
) {
    suspend operator fun invoke() {
        try {
            val resolved = ArrayList<MediaItem>(mediaItems.size)
            for (item in mediaItems) {
                val mediaId = item.mediaId
                if (mediaId.startsWith("phase:")) {
                    resolved += service.resolvePhase(item)
                    continue
                }
                if (item.localConfiguration != null) {
                    resolved += item
                    continue
                }
                // A null parse means the id is neither a phase nor a recording, which fails the
                // whole batch.
                val (id, revision) = PlaybackService.parseRecording(mediaId)
                    ?: error("Unknown item")
                val entity = withContext(service.io) { PlaybackServiceCallbackOnAddMediaItemsEntity(service, id)() }
                    ?: error("Recording $id is not in the library")
                // A key without a revision accepts whatever is stored, while a key with one must
                // match exactly.
                check(revision == null || revision == entity.revision) { "Recording $id changed" }
                resolved += MediaItem.Builder()
                    .setMediaId(PlaybackService.recordingKey(entity.id, entity.revision))
                    .setUri(Uri.fromFile(service.library.file(entity)))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(entity.title)
                            .setArtist(entity.category)
                            .setDurationMs(entity.durationMs)
                            .build(),
                    )
                    .build()
            }
            service.player.timer = null
            // This is reached only after every item resolved, so callers never see a partial list.
            result.set(resolved.toMutableList())
        } catch (failure: Exception) {
            result.setException(failure)
        }
    }
}
