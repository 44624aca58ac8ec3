package example.z4.media

/** State of the audio playback. */
data class AudioState(
    val connected: Boolean = false,
    /** Title of the loaded item; null means nothing is loaded. */
    val title: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    /** Duration of the loaded item. */
    val durationMs: Long = 0L,
    /** A load failed. */
    val failed: Boolean = false,
    /** Playback id of the loaded item. */
    val mediaId: String? = null,
    /** The loaded playback is a timer sound. */
    val timer: Boolean = false,
    /** The current loaded item finished. */
    val ended: Boolean = false,
    val phaseKey: String? = null,
    val handOff: String? = null,
) {
    /** A track is loaded and has not ended. */
    val active: Boolean get() = title != null && !ended

    /** Recording id parsed from the media id, if any. */
    val recordingId: String? get() = mediaId?.let { PlaybackService.parseRecording(it)?.first }
}
