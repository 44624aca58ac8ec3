/*
 * Runs a media session service that plays pinned recordings, session phase items and unguided
 * meditation timers built from bell and silence sources, and keeps a listening ledger of each run.
 * Every batch of player events goes through track(), which compares the active key from
 * currentKey() with the open run. It then begins, meters, saves or finishes an OpenListen. Ledger
 * writes are queued with ledger() onto a single-threaded IO dispatcher in call order and retried
 * by retrying(); only teardown writes synchronously. Session callbacks resolve incoming items into
 * playable URIs and start timers from a custom command.
 */
package example.z4.media

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import eu.z4.core.model.ListenKind
import eu.z4.core.model.ListenMeter
import eu.z4.core.model.ListenOutcome
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.ResumeRule
import eu.z4.core.model.TimerBells
import eu.z4.core.model.TimerSegment
import eu.z4.core.model.UnguidedTimer
import example.z4.R
import example.z4.content.CatalogueRepository
import example.z4.mentalization.ListenEntity
import example.z4.mentalization.RecordingDatabase
import example.z4.mentalization.RecordingLibrary
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PlaybackService : MediaSessionService() {
    /**
     * The raw player; the session and its controllers see only the wrapping TimerAwarePlayer,
     * while the service itself drives this one directly.
     */
    private lateinit var exo: ExoPlayer
    internal lateinit var player: TimerAwarePlayer
        private set
    private var session: MediaSession? = null

    // Single-threaded, so ledger writes start in order.
    internal val io = Dispatchers.IO.limitedParallelism(1)
    /**
     * Held by each ledger write through its retries, so a write waiting out its backoff keeps
     * later writes queued behind it (in order) instead of being overtaken and then overwriting them.
     */
    internal val ledgerLock = Mutex()
    /**
     * Runs on the main thread so player access and the open-run state stay on one thread;
     * SupervisorJob keeps one failed child, such as a ledger job, from cancelling the others.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val dao by lazy { RecordingDatabase.get(this).recordings() }
    internal val library by lazy { RecordingLibrary(this) }
    internal val catalogue by lazy { CatalogueRepository(this) }
    /**
     * The run being metered, or null when nothing counts as listening; only track(), begin() and
     * finish() replace it.
     */
    private var open: OpenListen? = null
    /**
     * Periodic progress saver, alive only while a run is open and the player is playing.
     */
    private var ticker: Job? = null

    override fun onCreate() {
        super.onCreate()
        val now = System.currentTimeMillis()
        // Queued before any begin() can insert a new row, so on the one-thread dispatcher it runs
        // ahead of every later write of this instance.
        ledger("close-open") { dao.closeOpen(now) }
        // The true flag lets the player handle audio focus; becoming-noisy handling pauses when
        // the audio output is unplugged, and the local wake mode keeps the CPU awake during
        // playback.
        exo =
            ExoPlayer
                .Builder(this)
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(),
                    true,
                ).setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build()
        player = TimerAwarePlayer(exo)
        // Publishes the timer's title and planned length as session extras so controllers can show
        // them; a cleared timer publishes an empty bundle.
        player.onTimerChanged = { timer ->
            session?.setSessionExtras(
                if (timer == null) {
                    Bundle.EMPTY
                } else {
                    Bundle().apply {
                        putString(EXTRA_TIMER_TITLE, timer.title)
                        putLong(EXTRA_TIMER_MS, timer.plannedMs)
                    }
                },
            )
        }
        // Every event batch, including position jumps, item changes and state changes, feeds
        // track(), which is the only place runs begin.
        exo.addListener(
            object : Player.Listener {
                override fun onEvents(
                    player: Player,
                    events: Player.Events,
                ) = track()

                // A recording that played to its end and gave way to another key completed; the
                // track() that follows then finds no open run and begins the next one.
                override fun onMediaItemTransition(
                    mediaItem: MediaItem?,
                    reason: Int,
                ) {
                    open?.takeIf { reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && it.key != currentKey() }
                        ?.let { finish(it, ListenOutcome.COMPLETED) }
                }
            },
        )
        session = MediaSession.Builder(this, player).setCallback(Callback()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Closes an open run as STOPPED before the player is released, writing synchronously
        // because the scope is about to be cancelled.
        open?.let { finish(it, ListenOutcome.STOPPED, sync = true) }
        session?.run {
            player.release()
            release()
        }
        session = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Builds one concatenated playlist from the timer's segments, replacing whatever was playing.
     * A bell lasts BELL_MS, and the silence right after it is shortened by that much so the
     * wall-clock schedule holds. Example: a bell then a 60,000 ms silence gives sources of 4,000
     * and 56,000 ms. A silence no longer than a preceding bell adds no source at all.
     */
    private fun startTimer(
        timer: UnguidedTimer,
        title: String,
    ) {
        val bell = RawResourceDataSource.buildRawResourceUri(R.raw.z4_bell)
        val dataSources = DefaultDataSource.Factory(this)
        val progressive = ProgressiveMediaSource.Factory(dataSources)
        val sources = mutableListOf<MediaSource>()
        val segmentLengths = mutableListOf<Long>()
        var precededByBell = false
        for (segment in timer.segments()) {
            when (segment) {
                is TimerSegment.Bell -> {
                    sources += progressive.createMediaSource(MediaItem.fromUri(bell))
                    segmentLengths += BELL_MS
                    precededByBell = true
                }
                is TimerSegment.Silence -> {
                    val playable = segment.durationMs - if (precededByBell) BELL_MS else 0L
                    if (playable > 0) {
                        sources +=
                            SilenceMediaSource
                                .Factory()
                                .setDurationUs(playable * 1_000)
                                .createMediaSource()
                        segmentLengths += playable
                    }
                    precededByBell = false
                }
            }
        }
        // Stopping first makes the old item end before the timer is set, so the next track() sees
        // a new key and closes the previous run as STOPPED.
        exo.stop()
        // The timer is set before the sources are loaded, so currentKey() already reports the
        // timer key on the first events of the new playlist.
        player.timer =
            TimerAwarePlayer.Timer(
                listenId = UUID.randomUUID().toString(),
                title = title,
                plannedMs = timer.durationMinutes * 60_000L,
                lengths = segmentLengths,
            )
        exo.setMediaSources(sources)
        exo.prepare()
        exo.play()
    }

    /**
     * Reconciles the open run with what the player is doing now. A key change closes the old run
     * as STOPPED, ENDED closes it as COMPLETED, playing resumes the meter and a pause stops it and
     * saves progress. A new run begins only when no run is open, a key exists and the player is
     * playing, so a paused or buffering item is not counted yet.
     */
    private fun track() {
        val key = currentKey()
        val nowElapsed = SystemClock.elapsedRealtime()
        open?.let { current ->
            if (current.key == key && exo.playbackState != Player.STATE_ENDED) {
                current.positionMs = exo.currentPosition
                current.durationMs = exo.duration
            }
            when {
                current.key != key -> finish(current, ListenOutcome.STOPPED)
                exo.playbackState == Player.STATE_ENDED ->
                    finish(
                        current,
                        ListenOutcome.COMPLETED,
                    )
                exo.isPlaying -> current.meter.playing(nowElapsed)
                else -> {
                    current.meter.stopped(nowElapsed)
                    save(current)
                }
            }
        }
        // After a key change the old run was just finished, leaving open null, so the new item can
        // begin in the same call.
        if (open == null && key != null && exo.isPlaying) begin(key, nowElapsed)
        // The ticker runs only while a run is open and audio is playing, saving every 5 seconds;
        // any other state cancels it, so paused time creates no writes.
        if (open != null && exo.isPlaying) {
            if (ticker?.isActive != true) {
                ticker =
                    scope.launch {
                        while (isActive) {
                            delay(5_000)
                            open?.let { save(it) }
                        }
                    }
            }
        } else {
            ticker?.cancel()
            ticker = null
        }
    }

    /** Turns a phase item into a playable one from the recording pin in its
     *  request extras; fails if the recording is missing or changed. */
    internal suspend fun resolvePhase(item: MediaItem): MediaItem {
        // Only the id format is checked here; the parsed fields are not used.
        parsePhase(item.mediaId) ?: error("Invalid phase item")
        val extras = item.requestMetadata.extras ?: error("Phase item without its recording")
        val pin = pinFrom(extras) ?: error("Invalid recording pin")
        // A null resolved URI fails the whole add request through the exception thrown here.
        val uri =
            withContext(io) { library.resolveUri(pin) }
                ?: error("Recording ${pin.id} is missing or changed")
        return MediaItem
            .Builder()
            .setMediaId(item.mediaId)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(item.mediaMetadata.title)
                    .build(),
            ).build()
    }

    /** The timer or recording currently active, or null when idle or on a
     *  non-recording item (which closes any open run). */
    private fun currentKey(): String? {
        // An active timer takes priority over whatever item is loaded, giving keys like
        // "timer:<listenId>".
        player.timer?.let { return "timer:${it.listenId}" }
        val item = exo.currentMediaItem ?: return null
        val id = item.mediaId
        // For a recording the media id itself is the key, such as "rec:abc:4"; phase items and
        // other ids yield null, so they are never metered.
        return id.takeIf {
            it.startsWith("rec:") &&
                exo.playbackState != Player.STATE_IDLE
        }
    }

    /**
     * Creates the ledger row and meter for a new run and queues its insert; the row id reuses the
     * timer's listenId so the timer key and its row match.
     */
    private fun begin(
        key: String,
        nowElapsed: Long,
    ) {
        val timer = player.timer
        // A timer key does not parse as a recording, so recording stays null; a recording id
        // without a readable revision is stored with revision 0.
        val recording = parseRecording(key)?.let { it.first to (it.second ?: 0) }
        val row =
            ListenEntity(
                id = timer?.listenId ?: UUID.randomUUID().toString(),
                kind =
                    if (timer != null) ListenKind.TIMER.name else ListenKind.RECORDING.name,
                recordingId = recording?.first,
                revision = recording?.second,
                title =
                    timer?.title
                        ?: exo.mediaMetadata.title?.toString()
                        ?: getString(R.string.audio_selected),
                startedAtMs = System.currentTimeMillis(),
                plannedMs =
                    timer?.plannedMs
                        ?: exo.duration.takeIf { it > 0 }
                        ?: exo.mediaMetadata.durationMs
                        ?: 1L,
            )
        // Metering starts at the same elapsed-clock instant that track() observed playing.
        val meter = ListenMeter().apply { playing(nowElapsed) }
        open = OpenListen(key, row, meter, recording)
        ledger("insert") { dao.ensureListen(row) }
    }

    // Fire-and-forget ledger write with bounded retry and a visible failure:
    // listening itself is never blocked, but a write that cannot land must not
    // disappear silently.
    private fun ledger(
        op: String,
        write: suspend () -> Unit,
    ): Job =
        scope.launch(io) {
            ledgerLock.withLock { retrying(op, write) }
        }

    /**
     * Tries a write up to LEDGER_ATTEMPTS times, waiting LEDGER_BACKOFF_MS times the failure count
     * between tries. Example: failures at attempts 1 and 2 wait 200 ms and then 400 ms, and a
     * third failure is counted and logged without retrying. Cancellation is rethrown so a
     * cancelled scope or timeout stops the loop instead of being counted as a failure.
     */
    internal suspend fun retrying(
        op: String,
        write: suspend () -> Unit,
    ) {
        var attempt = 0
        while (true) {
            try {
                // The test hook throws here to simulate a failing attempt before the real write.
                ledgerFaultForTest?.invoke(op)
                write()
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                attempt++
                if (attempt >= LEDGER_ATTEMPTS) {
                    // Visible: counted and logged, never swallowed silently.
                    ledgerFailures.incrementAndGet()
                    Log.w("Z4Playback", "Listening ledger $op failed", e)
                    return
                }
                delay(LEDGER_BACKOFF_MS * attempt)
            }
        }
    }

    // Progress writes run in order on the single-threaded IO dispatcher, under ledgerLock; each
    // carries the full listened total.
    private fun save(current: OpenListen) {
        // The listened total and the position are read now on the main thread and captured into
        // the write, so a queued write reports the state at call time rather than when it runs.
        val listened = current.meter.total(SystemClock.elapsedRealtime())
        if (currentKey() == current.key) {
            current.positionMs = exo.currentPosition
            current.durationMs = exo.duration
        }
        val position = current.positionMs
        val duration = current.durationMs
        ledger("progress") {
            // Re-ensuring the row first lets a progress write succeed even if the earlier insert
            // gave up.
            dao.ensureListen(current.row)
            dao.progress(current.row.id, listened)
            current.recording?.let { (mediaId, revision) ->
                dao.savePosition(
                    mediaId,
                    revision,
                    ResumeRule.position(position, duration),
                    System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * Ends a run: stops the meter, detaches it from the service and queues or performs the final
     * write. COMPLETED records position 0 for the recording, while other outcomes record the last
     * known position. Only a completed timer is cleared from the player; a stopped timer keeps its
     * timer state.
     */
    private fun finish(
        current: OpenListen,
        outcome: ListenOutcome,
        sync: Boolean = false,
    ) {
        val nowElapsed = SystemClock.elapsedRealtime()
        current.meter.stopped(nowElapsed)
        val listened = current.meter.listenedMs
        val reached = if (outcome == ListenOutcome.COMPLETED) 0L else current.positionMs
        val duration = current.durationMs
        // Clearing open before anything else means later events cannot finish or save this run
        // twice.
        open = null
        ticker?.cancel()
        ticker = null
        // A completed timer is cleared so that currentKey() stops returning its key and no new run
        // begins for the ended playlist.
        if (current.key.startsWith("timer:") && outcome == ListenOutcome.COMPLETED) {
            player.timer = null
        }
        val endedAt = System.currentTimeMillis()
        val write: suspend () -> Unit = {
            dao.ensureListen(current.row)
            dao.finish(current.row.id, listened, endedAt, outcome.name)
            current.recording?.let { (mediaId, revision) ->
                dao.savePosition(
                    mediaId,
                    revision,
                    ResumeRule.position(reached, duration),
                    endedAt,
                )
            }
        }
        // The sync path uses runBlocking instead of the scope, so it still runs while the service
        // is being destroyed; it blocks the calling thread until the write finishes or the timeout
        // cancels it.
        if (sync) {
            // Blocks teardown for at most FINAL_WRITE_MS. The write runs on io, after the ledger
            // writes queued before it.
            runBlocking {
                withTimeoutOrNull(FINAL_WRITE_MS) { PlaybackServiceFinish(this@PlaybackService, write)() }
            }
        } else {
            ledger("finish", write)
        }
    }

    private inner class Callback : MediaSession.Callback {
        /**
         * Accepts every controller and adds the timer command to the default session commands,
         * which onCustomCommand needs in order to receive it.
         */
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult
                .AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                        .buildUpon()
                        .add(SessionCommand(COMMAND_TIMER, Bundle.EMPTY))
                        .build(),
                ).build()

        // When the last of this app's own (non-notification) controllers leaves,
        // a phase item is stopped and cleared.
        override fun onDisconnected(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ) {
            // The controller that is leaving is excluded from the remaining-controllers check
            // because it may still be listed during the callback.
            if (
                controller.packageName == this@PlaybackService.packageName &&
                !session.isMediaNotificationController(controller) &&
                session.connectedControllers.none {
                    it != controller &&
                        it.packageName == this@PlaybackService.packageName &&
                        !session.isMediaNotificationController(it)
                } &&
                exo.currentMediaItem?.mediaId?.startsWith("phase:") == true
            ) {
                exo.stop()
                exo.clearMediaItems()
            }
        }

        /**
         * Resolves items asynchronously on the main scope through
         * PlaybackServiceCallbackOnAddMediaItems. Phase items need their recording pin, items that
         * already carry a URI pass through unchanged, and anything else must be a recording id that
         * is looked up in the library and keyed with its stored revision, so its resume position
         * is saved. A running timer is cleared once the items are resolved. One failing item fails
         * the whole request through the future's exception.
         */
        override fun onAddMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            val result = SettableFuture.create<MutableList<MediaItem>>()
            scope.launch { PlaybackServiceCallbackOnAddMediaItems(mediaItems, this@PlaybackService, result)() }
            return result
        }

        /**
         * Any action other than the timer is rejected as unsupported. Missing arguments read as 0
         * or false, and an interval of 0 or less means no interval bells. An
         * IllegalArgumentException raised while building or starting the timer becomes a bad-value
         * result; other exceptions are not caught here.
         */
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            if (customCommand.customAction != COMMAND_TIMER) {
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return try {
                val timer =
                    UnguidedTimer(
                        durationMinutes = args.getInt(ARG_MINUTES),
                        bells =
                            TimerBells(
                                opening = args.getBoolean(ARG_OPENING),
                                intervalMinutes = args.getInt(ARG_INTERVAL).takeIf { it > 0 },
                                ending = args.getBoolean(ARG_ENDING),
                            ),
                    )
                startTimer(timer, args.getString(ARG_TITLE) ?: getString(R.string.mentalization_timer))
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            } catch (e: IllegalArgumentException) {
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
            }
        }
    }

    /**
     * Holds the state of one metered run. recording is the media id and revision used for resume
     * positions, null for timers. positionMs and durationMs are the last values seen while the
     * run's item was loaded, used after the player has moved on.
     */
    private class OpenListen(
        val key: String,
        val row: ListenEntity,
        val meter: ListenMeter,
        val recording: Pair<String, Int>?,
    ) {
        var durationMs = 0L
        var positionMs = 0L
    }

    companion object {
        const val COMMAND_TIMER = "example.z4.mentalization.TIMER"
        const val ARG_MINUTES = "minutes"
        const val ARG_OPENING = "opening"
        const val ARG_INTERVAL = "interval"
        const val ARG_ENDING = "ending"
        const val ARG_TITLE = "title"
        const val EXTRA_TIMER_TITLE = "z4.timer.title"
        const val EXTRA_TIMER_MS = "z4.timer.ms"
        /**
         * Both the bell source's assumed length and the amount cut from the silence that follows a
         * bell.
         */
        const val BELL_MS = 4_000L

        // Visible ledger-write failure policy: bounded retries with linear
        // backoff; a give-up is counted and logged, never a crash and never a
        // silent disappearance. Teardown's final write has its own timeout.
        const val LEDGER_ATTEMPTS = 3

        /**
         * Multiplied by the failure count, giving waits of 200 ms and then 400 ms.
         */
        const val LEDGER_BACKOFF_MS = 200L

        /**
         * Caps the whole retry loop of the teardown write, backoff delays included.
         */
        const val FINAL_WRITE_MS = 2_000L

        /** Writes that exhausted their retries since process start. */
        val ledgerFailures = AtomicInteger()

        /** Failure injection for tests: called before every write attempt. */
        @Volatile
        internal var ledgerFaultForTest: ((op: String) -> Unit)? = null

        /**
         * Produces the three-field form that parseRecording reads back, for example "rec:abc:4".
         */
        fun recordingKey(
            id: String,
            revision: Int,
        ): String = "rec:$id:$revision"

        fun phaseKey(
            sessionId: String,
            phaseId: String,
            attempt: Int,
        ): String = "phase:$sessionId:$phaseId:$attempt"

        /**
         * Optional fields are written only when non-null, so pinFrom can use key presence to
         * restore them as null.
         */
        fun pinBundle(pin: RecordingPin): Bundle =
            Bundle().apply {
                putString("origin", pin.origin.name)
                putString("id", pin.id)
                putString("sha256", pin.sha256)
                pin.packageId?.let { putString("packageId", it) }
                pin.packageVersion?.let { putInt("packageVersion", it) }
                putBoolean("bundled", pin.bundled)
                pin.revision?.let { putInt("revision", it) }
            }

        /**
         * A missing origin, id or sha256, or an unknown origin name, throws inside runCatching and
         * yields null instead of a pin.
         */
        fun pinFrom(b: Bundle): RecordingPin? =
            runCatching {
                RecordingPin(
                    origin = MediaOrigin.valueOf(b.getString("origin")!!),
                    id = b.getString("id")!!,
                    sha256 = b.getString("sha256")!!,
                    packageId = b.getString("packageId"),
                    packageVersion = if (b.containsKey("packageVersion")) b.getInt("packageVersion") else null,
                    bundled = b.getBoolean("bundled"),
                    revision = if (b.containsKey("revision")) b.getInt("revision") else null,
                )
            }.getOrNull()

        /**
         * Requires exactly five colon-separated fields starting with "phase", with a numeric
         * attempt and generation; for example "phase:s1:p2:3:17" gives attempt 3 and generation
         * 17. Any other shape returns null.
         */
        fun parsePhase(mediaId: String): PhaseItem? {
            val fields = mediaId.split(':')
            if (fields.size != 5 || fields[0] != "phase") return null
            return PhaseItem(
                sessionId = fields[1],
                phaseId = fields[2],
                attempt = fields[3].toIntOrNull() ?: return null,
                generation = fields[4].toLongOrNull() ?: return null,
            )
        }

        /**
         * Accepts "rec:<id>" or "rec:<id>:<revision>". A missing or non-numeric revision comes
         * back as null, so "rec:abc:x" gives ("abc", null), and any other shape returns null.
         */
        fun parseRecording(mediaId: String): Pair<String, Int?>? {
            val fields = mediaId.split(':')
            if (fields.firstOrNull() != "rec" || fields.size !in 2..3) return null
            return fields[1] to fields.getOrNull(2)?.toIntOrNull()
        }

        data class PhaseItem(
            val sessionId: String,
            val phaseId: String,
            val attempt: Int,
            val generation: Long,
        )
    }
}
