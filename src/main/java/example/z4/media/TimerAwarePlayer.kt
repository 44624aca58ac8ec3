/*
 * Keeps one mutable timer that changes what the wrapped ExoPlayer reports. The position getters
 * turn the current item index plus its in-item position into a position on the timer's timeline,
 * using the prefix sums. Every seek entry point and command query checks the same timer. stop and
 * clearMediaItems reset the timer, and the setter reports each real change through onTimerChanged.
 */
package example.z4.media

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * A wrapping Player with an optional timer mode. Without a timer every `Player` method is simply
 * passed on; while a [Timer] runs, position and duration show one continuous timeline over all items
 * (through [Timer.prefix]), capped at [Timer.plannedMs], and seeking is disabled.
 */
class TimerAwarePlayer(private val exo: ExoPlayer) : ForwardingPlayer(exo) {

    /**
     * Timer is a data class with a List field, so two timers with equal contents compare equal,
     * and the timer setter treats them as no change.
     */
    data class Timer(
        val listenId: String,
        val title: String,
        /** Planned total length of the timer; positions are capped at it. */
        val plannedMs: Long,
        val lengths: List<Long>,
    ) {
        /**
         * Exclusive cumulative segment bounds (segment `k` runs over `[prefix[k], prefix[k + 1])`).
         */
        val prefix: List<Long> = buildList(lengths.size + 1) {
            // For example, lengths [3000, 5000] gives prefix [0, 3000, 8000], one entry more than
            // lengths.
            add(0L)
            var at = 0L
            for (length in lengths) { at += length; add(at) }
        }
    }

    /** Called when the timer changes. */
    var onTimerChanged: (Timer?) -> Unit = {}

    var timer: Timer? = null
        set(value) {
            // The comparison is made before assigning, so onTimerChanged fires only when the value
            // really differs, including a change to null.
            val changed = field != value
            field = value
            if (changed) onTimerChanged(value)
        }

    /**
     * Requires non-empty lengths, because with none coerceIn gets the range 0..-1 and throws. For
     * example, item 1 at 1200 ms with prefix [0, 3000, 8000] gives 4200, which is then capped at
     * plannedMs.
     */
    private fun timerPosition(timer: Timer): Long {
        val fragment = exo.currentMediaItemIndex.coerceIn(0, timer.lengths.size - 1)
        return (timer.prefix[fragment] + exo.currentPosition.coerceAtLeast(0)).coerceAtMost(timer.plannedMs)
    }

    override fun getCurrentPosition(): Long =
        timer?.let { timerPosition(it) }
            ?: super.getCurrentPosition()

    override fun getContentPosition(): Long =
        timer?.let { timerPosition(it) }
            ?: super.getContentPosition()

    /**
     * The buffered position is reported equal to the playback position, so no buffered-ahead part
     * is shown during a timer.
     */
    override fun getBufferedPosition(): Long =
        timer?.let { timerPosition(it) }
            ?: super.getBufferedPosition()

    /**
     * Reports plannedMs rather than the sum of lengths, matching the cap used in timerPosition.
     */
    override fun getDuration(): Long = timer?.plannedMs ?: super.getDuration()

    override fun getContentDuration(): Long = timer?.plannedMs ?: super.getContentDuration()

    override fun getMediaMetadata(): MediaMetadata {
        val current = timer
        return if (current == null) {
            super.getMediaMetadata()
        } else {
            // Builds new metadata holding only title and duration, so every other field of the
            // current item is hidden while the timer runs.
            MediaMetadata.Builder()
                .setTitle(current.title)
                .setDurationMs(current.plannedMs)
                .build()
        }
    }

    override fun getAvailableCommands(): Player.Commands {
        if (timer == null) return super.getAvailableCommands()
        return super.getAvailableCommands().buildUpon()
            .removeAll(*NO_TIMER_COMMANDS)
            .build()
    }

    /**
     * Mirrors getAvailableCommands so that callers that check single commands see the same
     * restriction.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        if (timer != null && command in NO_TIMER_COMMANDS) return false
        return super.isCommandAvailable(command)
    }

    /**
     * While a timer is set, seek calls are silently dropped rather than rejected.
     */
    override fun seekTo(positionMs: Long) {
        if (timer == null) super.seekTo(positionMs)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (timer == null) super.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekBack() {
        if (timer == null) super.seekBack()
    }

    override fun seekForward() {
        if (timer == null) super.seekForward()
    }

    override fun seekToDefaultPosition() { if (timer == null) super.seekToDefaultPosition() }
    override fun seekToDefaultPosition(mediaItemIndex: Int) { if (timer == null) super.seekToDefaultPosition(mediaItemIndex) }
    override fun seekToNext() { if (timer == null) super.seekToNext() }
    override fun seekToNextMediaItem() { if (timer == null) super.seekToNextMediaItem() }
    override fun seekToPrevious() { if (timer == null) super.seekToPrevious() }
    override fun seekToPreviousMediaItem() { if (timer == null) super.seekToPreviousMediaItem() }

    override fun stop() {
        // The timer is cleared after the player stops, so onTimerChanged(null) runs only if a
        // timer was set.
        super.stop()
        timer = null
    }

    override fun clearMediaItems() {
        super.clearMediaItems()
        timer = null
    }

    companion object {
        /** Seek commands that are unavailable while a timer runs. */
        private val NO_TIMER_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_BACK,
            Player.COMMAND_SEEK_FORWARD,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
        )
    }
}
