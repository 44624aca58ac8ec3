/*
 * Fetches one recording by its id from the service's DAO, yielding null when no row matches.
 */
package example.z4.media

import example.z4.mentalization.RecordingEntity

internal class PlaybackServiceCallbackOnAddMediaItemsEntity(
    private val service: PlaybackService,
    private val id: String,
) {
    suspend operator fun invoke(): RecordingEntity? = service.dao.get(id)
}
