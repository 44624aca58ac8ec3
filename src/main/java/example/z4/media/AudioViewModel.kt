/*
 * Connects the UI to the playback session service through a media controller and keeps a single
 * `AudioState` flow up to date from it. `connect` starts an attempt identified by a fresh token;
 * when the async connection completes on the main executor, a player listener is attached and
 * `publish` runs. `publish` rebuilds the state from the controller and keeps a half-second refresh
 * loop going while audio plays. `play`, `playPhase` and `startTimer` record a hand-off time so
 * that older player errors are ignored. `disconnect` tears everything down for the current token,
 * and `onCleared` sets a flag so that `connect` can never bind again.
 */
package example.z4.media

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import eu.z4.core.model.RecordingPin
import example.z4.Z4Application
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI-facing audio model. It only talks to [PlaybackService] through a [MediaController]
 * and mirrors the controller's state into [state].
 */
class AudioViewModel(
    application: Application,
    private val connector: (Application, MediaController.Listener) -> ListenableFuture<MediaController>,
) : AndroidViewModel(application) {

    /** Production constructor: uses the test connector when set, else the real session connection. */
    constructor(application: Application) : this(
        application,
        { app, listener -> connectorForTest?.invoke(app, listener) ?: realConnection(app, listener) },
    )

    companion object {
        /**
         * Test-only connection override; null in production. A value left set is used by
         * every later-created [AudioViewModel] in the process, so tests should reset it to null.
         */
        @Volatile
        internal var connectorForTest:
            ((Application, MediaController.Listener) -> ListenableFuture<MediaController>)? =
            null

        // Builds a controller for the session of `PlaybackService`; the given listener receives
        // this model's disconnect and extras callbacks.
        fun realConnection(
            app: Application,
            listener: MediaController.Listener,
        ): ListenableFuture<MediaController> =
            MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java)))
                .setListener(listener)
                .buildAsync()
    }

    /**
     * Starts as an empty `AudioState`. `publish` replaces it whole, carrying over only `failed`
     * and `handOff`.
     */
    private val mutableState = MutableStateFlow(AudioState())
    val state: StateFlow<AudioState> = mutableState.asStateFlow()

    /**
     * Emits the current phase key when playback of a phase is paused by audio focus loss,
     * the output becoming noisy, or a remote request (not by the user).
     */
    private val mutableInterruptions = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * There is no replay, so an interruption emitted with no collector is lost. If collectors lag
     * more than eight keys behind, `tryEmit` fails and that key is dropped.
     */
    val interruptions: SharedFlow<String> = mutableInterruptions.asSharedFlow()

    /** True while a practice session is running; recordings and timers are refused then. */
    var practiceActive: () -> Boolean =
        { (getApplication<Application>() as Z4Application).sessions.canStartNew.not() }

    /**
     * Time of the latest hand-off to the player. Player errors stamped before it are ignored
     * by [currentError] and the error listener.
     */
    private var handedOffAtMs = Long.MIN_VALUE

    /**
     * The active connection's identity. Every async callback acts only while its token is
     * still the current attempt, so a late completion after a disconnect or `onCleared` is a
     * no-op.
     */
    private var attempt: Any? = null
    /**
     * Kept so `disconnect` can release the connection, whether it is still pending or already
     * complete.
     */
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Set only after the future completed with a connected controller, and cleared by
     * `disconnect`.
     */
    private var controller: MediaController? = null
    /**
     * The refresh loop started by `publish`; it is non-null only while playback is running or
     * about to stop.
     */
    private var progress: Job? = null
    private var cleared = false // onCleared has run — connect() must never (re)bind

    /**
     * Opens the session if no connection attempt is active. Call from the main thread: the
     * connection's completion listener runs on the main executor.
     */
    fun connect() {
        // An existing attempt, pending or connected, makes this a no-op, so repeated calls never
        // open a second connection.
        if (cleared || attempt != null) return
        // A fresh object that is compared only by identity (`===`), so no two attempts can ever
        // match.
        val token = Any()
        attempt = token
        val app = getApplication<Application>()
        // Drops any `failed` flag and item data left from an earlier attempt before the new one
        // starts.
        mutableState.value = AudioState()
        val listener = object : MediaController.Listener {
            // Goes through the token check in `disconnect`, so a disconnect from a superseded
            // attempt changes nothing.
            override fun onDisconnected(controller: MediaController) = disconnect(token, failed = true)

            override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
                if (attempt === token) publish()
            }
        }
        // Any exception the connector throws is caught below, so a failing connector ends in the
        // failed state rather than crashing the caller.
        val connection = try {
            connector(app, listener)
        } catch (_: Exception) {
            // A connector that throws leaves the model disconnected and failed.
            disconnect(token, failed = true)
            return
        }
        // Superseded while the connection was being built: release it and stop.
        if (attempt !== token) {
            MediaController.releaseFuture(connection)
            return
        }
        future = connection
        // Runs once the future completes. Because it uses the main executor, it is serialized with
        // `connect`, `disconnect` and the player callbacks.
        connection.addListener(
            {
                if (attempt !== token) {
                    // A superseded attempt: release the orphaned connection.
                    MediaController.releaseFuture(connection)
                    return@addListener
                }
                try {
                    // The future is already done here, so `get` returns at once; a failed
                    // connection throws and is handled by the catch below.
                    val c = connection.get()
                    // A controller that completed but is not connected counts as a failure.
                    if (!c.isConnected) {
                        disconnect(token, failed = true)
                        return@addListener
                    }
                    controller = c
                    c.addListener(
                        object : Player.Listener {
                            override fun onEvents(player: Player, events: Player.Events) {
                                // Both checks are needed: a listener left on an older controller
                                // must not publish that controller's state.
                                if (attempt === token && controller === player) publish()
                            }

                            /**
                             * Reports a phase paused by audio focus loss, the output becoming
                             * noisy, or a remote request; a pause asked for by the user is not
                             * an interruption.
                             */
                            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                                // Only items whose media id starts with `phase:` can raise
                                // interruptions; recordings and timers never do.
                                val id = c.currentMediaItem?.mediaId ?: return
                                if (!id.startsWith("phase:")) return
                                if (!playWhenReady &&
                                    attempt === token &&
                                    reason in setOf(
                                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
                                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
                                        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE,
                                    )
                                ) {
                                    // Emits the phase key, for example `phase:intro` after a focus
                                    // loss. A pause by the user (`USER_REQUEST`) never reaches
                                    // this line.
                                    mutableInterruptions.tryEmit(id)
                                }
                            }

                            override fun onPlayerError(error: PlaybackException) {
                                // Errors from before the latest hand-off are ignored.
                                if (attempt !== token) return
                                // Timestamps share the clock of `SystemClock.elapsedRealtime`. If
                                // the hand-off was at 10 000 and the error is stamped 9 800, the
                                // error belongs to the previous item and is dropped.
                                if (error.timestampMs < handedOffAtMs) return
                                // `publish` ORs this flag into every later state, so it persists
                                // until the next hand-off clears it.
                                mutableState.value = mutableState.value.copy(playing = false, failed = true)
                            }
                        },
                    )
                    // Publishes the state that was current when the connection was made, before
                    // any player event has arrived.
                    publish()
                } catch (_: Exception) {
                    // The connection failed to complete.
                    disconnect(token, failed = true)
                }
            },
            ContextCompat.getMainExecutor(app),
        )
    }

    /**
     * The token check makes repeated calls idempotent. Fields are cleared before the future is
     * released, so callbacks that run afterwards see no current attempt.
     */
    private fun disconnect(token: Any, failed: Boolean) {
        if (attempt !== token) return
        attempt = null
        val f = future
        future = null
        controller = null
        progress?.cancel()
        progress = null
        // A fresh state: everything is reset, including `connected` and `handOff`, except the given
        // `failed` value.
        mutableState.value = AudioState(failed = failed)
        if (f != null) MediaController.releaseFuture(f)
    }

    /**
     * Sets the queue to a single recording and plays it. Returns an [AudioRefusal] the caller
     * must surface, or null once playback was handed off. Refused with
     * [AudioRefusal.PRACTICE_ACTIVE] while a practice is in progress.
     */
    fun play(recordingId: String, startMs: Long): AudioRefusal? {
        // The practice check comes before the connection check, so during a practice the result is
        // `PRACTICE_ACTIVE` even when disconnected.
        if (practiceActive()) return AudioRefusal.PRACTICE_ACTIVE
        val controller = controller ?: return AudioRefusal.NOT_CONNECTED
        // Clears the previous failure and phase hand-off before the new hand-off is stamped.
        mutableState.value = mutableState.value.copy(failed = false, handOff = null)
        // Must be set before `play` so that any error this item raises is stamped after it and is
        // reported.
        handedOffAtMs = SystemClock.elapsedRealtime()
        // The `rec:` prefix is what `publish` uses to expose `recordingId`.
        controller.setMediaItem(
            MediaItem.Builder().setMediaId("rec:$recordingId").build(),
            startMs.coerceAtLeast(0L),
        )
        controller.prepare()
        controller.play()
        return null
    }

    /** Resumes playback if the current item is a phase. */
    fun resumePhase() {
        val c = controller ?: return
        // A recording or timer item is left paused; only a phase item resumes here.
        if (c.currentMediaItem?.mediaId?.startsWith("phase:") == true) c.play()
    }

    /**
     * Hands a pack phase to playback. There is no practice guard here. The phase is marked
     * handed-off up front, and the recording pin rides in `RequestMetadata.extras`.
     */
    fun playPhase(key: String, pin: RecordingPin, title: String, startMs: Long): AudioRefusal? {
        val controller = controller ?: return AudioRefusal.NOT_CONNECTED
        // The key stays in every published state until `play` or `startTimer` clears it.
        mutableState.value = mutableState.value.copy(failed = false, handOff = key)
        handedOffAtMs = SystemClock.elapsedRealtime()
        controller.setMediaItem(
            MediaItem.Builder()
                .setMediaId(key)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder()
                        .setExtras(PlaybackService.pinBundle(pin))
                        .build(),
                )
                .build(),
            startMs.coerceAtLeast(0L),
        )
        controller.prepare()
        controller.play()
        return null
    }

    /**
     * Starts the countdown timer in the playback service through a custom session command.
     * Refused while a practice is in progress.
     */
    fun startTimer(minutes: Int, opening: Boolean, intervalMinutes: Int?, ending: Boolean, title: String): AudioRefusal? {
        if (practiceActive()) return AudioRefusal.PRACTICE_ACTIVE
        val controller = controller ?: return AudioRefusal.NOT_CONNECTED
        mutableState.value = mutableState.value.copy(failed = false, handOff = null)
        handedOffAtMs = SystemClock.elapsedRealtime()
        // The command has no arguments of its own; all parameters travel in the second bundle.
        val command = SessionCommand(PlaybackService.COMMAND_TIMER, Bundle.EMPTY)
        controller.sendCustomCommand(
            command,
            Bundle().apply {
                putInt(PlaybackService.ARG_MINUTES, minutes)
                putBoolean(PlaybackService.ARG_OPENING, opening)
                // A missing interval is sent as 0.
                putInt(PlaybackService.ARG_INTERVAL, intervalMinutes ?: 0)
                putBoolean(PlaybackService.ARG_ENDING, ending)
                putString(PlaybackService.ARG_TITLE, title)
            },
        )
        return null
    }

    /** User-driven seek. Ignored while a timer is shown; the state is republished either way. */
    fun seekTo(positionMs: Long) {
        // Reads the last published state, which can be up to half a second old while playing.
        if (!mutableState.value.timer) controller?.seekTo(positionMs.coerceAtLeast(0L))
        publish()
    }

    fun seekBy(deltaMs: Long) {
        val c = controller ?: return
        // For a position of 3 000, a delta of -5 000 and a duration of 60 000, the seek target is
        // clamped to 0; a delta of +90 000 gives 60 000.
        seekTo((c.currentPosition + deltaMs).coerceIn(0L, c.duration.coerceAtLeast(0L)))
    }

    fun pause() {
        controller?.pause()
    }

    /**
     * Resumes the current item unless a practice is active, nothing is loaded or the player
     * has an error. An ended item restarts from the beginning.
     */
    fun resume() {
        if (practiceActive()) return
        val c = controller ?: return
        if (c.currentMediaItem == null || c.playerError != null) return
        // Without this seek, `play` on an ended item would stay at its end.
        if (c.playbackState == Player.STATE_ENDED) c.seekTo(0L)
        c.play()
    }

    fun stop() {
        controller?.let {
            it.stop()
            // Clearing the items makes `currentMediaItem` null, so `resume` will not restart
            // anything.
            it.clearMediaItems()
        }
        // Publishes at once instead of waiting for the player's events.
        publish()
    }

    /** The player's error, or null if there is none or it predates the latest hand-off. */
    private fun currentError(player: MediaController): PlaybackException? {
        val error = player.playerError ?: return null
        // Errors stamped exactly at the hand-off time still count.
        return error.takeIf { it.timestampMs >= handedOffAtMs }
    }

    private fun publish() {
        // With no connected controller, the state stays as `disconnect` or `connect` left it.
        val c = controller ?: return
        // A controller whose binding died is treated as a failed connection.
        if (!c.isConnected) {
            // Treats the dead binding as the current attempt failing, which resets the state and
            // cancels the refresh loop.
            attempt?.let { disconnect(it, failed = true) }
            return
        }
        // True when an item is loaded and the player is not idle; title, recording id and phase
        // key are shown only then.
        val loaded = c.currentMediaItem != null && c.playbackState != Player.STATE_IDLE
        // Timer title and length come from the session extras set by the service.
        val timerTitle = c.sessionExtras.getString(PlaybackService.EXTRA_TIMER_TITLE)
            ?.takeIf { loaded }
        // `getLong` returns 0 when the service has not set the key; the value is used only when a
        // timer title is present.
        val timerDurationMs = c.sessionExtras.getLong(PlaybackService.EXTRA_TIMER_MS)
        mutableState.value = AudioState(
            connected = true,
            title = timerTitle
                ?: if (loaded) c.mediaMetadata.title?.toString() else null,
            playing = c.isPlaying,
            positionMs = c.currentPosition.coerceAtLeast(0L).let {
                // For a timer, the position is capped at its length: 65 000 against a 60 000 timer
                // shows 60 000.
                if (timerTitle != null) it.coerceAtMost(timerDurationMs) else it
            },
            // A timer shows the timer's length, not the player's duration.
            durationMs = if (timerTitle != null) timerDurationMs
            else c.duration.coerceAtLeast(0L),
            failed = mutableState.value.failed || currentError(c) != null,
            mediaId = c.currentMediaItem?.mediaId
                ?.takeIf { loaded && timerTitle == null && it.startsWith("rec:") },
            timer = timerTitle != null,
            ended = c.playbackState == Player.STATE_ENDED,
            phaseKey = c.currentMediaItem?.mediaId
                ?.takeIf { loaded && it.startsWith("phase:") },
            // Carried over from the latest hand-off.
            handOff = mutableState.value.handOff,
        )
        // Starts a loop only when none is active; a finished or cancelled job is replaced.
        val running = progress
        if (!c.isPlaying) {
            // When `publish` is called from the loop itself, this cancels that loop, which ends at
            // its next `delay`.
            running?.cancel()
            progress = null
        } else if (running == null || !running.isActive) {
            // Refresh the position twice a second while playing.
            progress = viewModelScope.launch {
                // Every tick republishes, which updates the position and stops the loop once
                // playback has stopped.
                while (isActive) {
                    delay(500)
                    publish()
                }
            }
        }
    }

    /** Simulates a dead connection through the real disconnect path (tests only). */
    internal fun dropConnectionForTest() {
        // Marks the state as failed, the same way a real binding loss does.
        attempt?.let { disconnect(it, failed = true) }
    }

    override fun onCleared() {
        // Set before the disconnect so that no later `connect` can bind again.
        cleared = true
        // Reported as not failed, because clearing the model is a normal shutdown.
        attempt?.let { disconnect(it, failed = false) }
        super.onCleared()
    }
}
