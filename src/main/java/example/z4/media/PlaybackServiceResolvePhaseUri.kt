/*
 * Maps a pinned recording to a playable URI string by its origin: the catalogue resolves package
 * resources, and library files become file URIs. A null from either source is returned unchanged.
 */
package example.z4.media

import android.net.Uri
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.RecordingPin

internal class PlaybackServiceResolvePhaseUri(
    private val pin: RecordingPin,
    private val service: PlaybackService,
) {
    suspend operator fun invoke(): String? = when (pin.origin) {
        MediaOrigin.PACKAGE_RESOURCE -> service.catalogue.resolvePinned(pin)
        MediaOrigin.LIBRARY -> service.library.playableFile(pin)?.let { file -> Uri.fromFile(file).toString() }
    }
}
