/*
 * Keeps the player in step with the session's current AUDIO phase and reports listened time back
 * to the session. start installs sample as the session's listen sampler, runs step on every
 * combined session and player state, and pauses the session when the player interrupts our item.
 * step decides on each emission whether to load, resume, pause, reconnect, give up or report. load
 * resolves the recording pin asynchronously and hands the player an item id stamped with a
 * generation. loadKey, loadItem, generation and the meter are shared by all these paths, and any
 * change of the wanted phase key clears them through reset before anything else runs.
 */
package example.z4.media

import android.os.SystemClock

import eu.z4.core.model.ListenMeter
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.PhaseType
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.SessionSnapshot
import eu.z4.core.model.SessionStatus
import eu.z4.core.session.SessionCommand

import example.z4.Z4Application
import example.z4.content.CatalogueRepository
import example.z4.mentalization.RecordingLibrary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Plays an AUDIO phase — a shipped narration or one of the phone's files — for
 * as long as it's on the current phase, mapping the player's state onto the
 * engine's own listening meter.
 */
class PracticeAudioBridge(
    private val app: Z4Application,
    private val scope: CoroutineScope,
) {
    /**
     * Id of the phase whose recording could not be resolved or was reported failed by the player.
     * Cleared by a successful load or by reset.
     */
    private val _missing = MutableStateFlow<String?>(null)
    val missing: StateFlow<String?> = _missing.asStateFlow()
    /**
     * Id of the phase whose player could not be reached. retryConnection acts only while this is
     * set and matches the current phase.
     */
    private val _unreachable = MutableStateFlow<String?>(null)
    val unreachable: StateFlow<String?> = _unreachable.asStateFlow()

    /**
     * Makes start idempotent, so listeners and the sampler are installed only once.
     */
    private var started = false

    /** Whether a pin resolves to something playable, checked on the IO dispatcher. */
    internal var resolver: suspend (RecordingPin) -> Boolean = {
        withContext(Dispatchers.IO) { resolvable(it) }
    }

    /** Listened time the session already had for this phase when the meter was reset. */
    private var listenBase = 0L
    /**
     * Measures playing time since the last meterReset. Its total is added to listenBase.
     */
    private var meter = ListenMeter()

    /** The phase key this bridge is currently serving. */
    private var loadKey: String? = null

    /** The item id last handed to the player for [loadKey]. */
    private var loadItem: String? = null
    /**
     * True once a running step has found our item held. This separates an item that vanished from
     * one that was never loaded.
     */
    private var seen = false

    /** The key of the tuple we last surfaced as failed: once the player has
     *  reported that exact item broken, that report is not repeated. */
    private var failedKey: String? = null
    /**
     * Item id for which MediaEnded was already sent, so each loaded item ends at most once.
     */
    private var endedItem: String? = null
    /**
     * Highest listened total already sent or sampled. report only sends totals above it.
     */
    private var reportedMs = 0L

    /** The newest position the player reported for the held item. */
    private var lastPositionMs = 0L

    /** The session status seen on the previous step. */
    private var lastStatus: SessionStatus? = null

    /** How many items have been handed to the player. */
    internal var playRequests = 0

    /** Bumped whenever a load starts or is abandoned; an in-flight one re-checks it. */
    private var generation = 0L

    /** The generation a pending item is being resolved for, if any. */
    private var resolving: Long? = null

    /** Set when a held item was lost; the next running step reloads it at
     *  [lastPositionMs]. */
    private var reloadAfterLoss = false

    /** How many attempts the automatic reconnect has made on the current
     *  load. Reset once the player is connected. */
    private var connectAttempts = 0

    /** The pending reconnect attempt, delayed by [CONNECT_BACKOFF_MS] per
     *  earlier attempt. */
    private var reconnecting: Job? = null

    /** Fires if a reconnect has not connected within [CONNECT_TIMEOUT_MS]. */
    private var connectTimeout: Job? = null

    /**
     * Follow the session and the player, and pause the session when the
     * player is interrupted while holding our item.
     */
    fun start() {
        // A second collection would run step twice for every state.
        if (started) return
        started = true
        app.sessions.listenSampler = ::sample
        scope.launch {
            // Each change of either state re-runs step with the newest pair, so step must cope
            // with seeing the same input repeatedly.
            combine(app.sessions.state, app.audio.state) { state, audio -> state.session to audio }
                .collect { (session, audio) -> step(session, audio) }
        }
        scope.launch {
            app.audio.interruptions.collect { itemId ->
                val session = app.sessions.state.value.session
                // Interruptions of stale items, of other phases or of a session that is not
                // running are ignored.
                if (itemId == loadItem && loadKey == wanted(session)
                    && session.status == SessionStatus.RUNNING
                ) {
                    // Our item was interrupted: pause the session rather than resume.
                    app.sessions.send(SessionCommand.Pause, session.sessionId, session.revision)
                }
            }
        }
    }

    /**
     * Null when there is no current phase, the phase is not AUDIO, or the session is terminal. The
     * attempt number is part of the key, so re-entering a phase yields a new key and a fresh load.
     */
    private fun wanted(session: SessionSnapshot): String? {
        val phase = session.currentPhase ?: return null
        if (phase.type != PhaseType.AUDIO || session.isTerminal) return null
        return PlaybackService.phaseKey(session.sessionId, phase.id, session.attemptOf(phase.id))
    }

    /** Drop all state of the current load. */
    private fun reset() {
        loadKey = null
        loadItem = null
        seen = false
        resolving = null
        failedKey = null
        _missing.value = null
        // Bumping generation makes an in-flight load discard its result once resolving finishes.
        generation += 1
        connectAttempts = 0
        reloadAfterLoss = false
        _unreachable.value = null
        // Pending reconnect and timeout jobs belong to the old key and are cancelled so they
        // cannot act on the new one.
        reconnecting?.cancel()
        reconnecting = null
        connectTimeout?.cancel()
        connectTimeout = null
    }

    /**
     * Retry an unreachable player for the current phase: a paused session
     * is resumed, otherwise the connection is tried again.
     */
    fun retryConnection() {
        val session = app.sessions.state.value.session
        val phase = _unreachable.value ?: return
        if (session.currentPhase?.id != phase) return
        // Resuming is enough in the paused case: the next step sees previous == PAUSED, and
        // disconnected treats that as a resume and clears the mark. Otherwise the mark and the
        // attempt count are cleared and step runs at once, starting a fresh reconnect sequence.
        if (session.status == SessionStatus.PAUSED) {
            app.sessions.send(SessionCommand.Resume, session.sessionId, session.revision)
        } else {
            _unreachable.value = null
            connectAttempts = 0
            step(session, app.audio.state.value)
        }
    }

    /**
     * Handles a step where audio is wanted but the player is not connected. resumed is true when
     * the previous step saw PAUSED.
     */
    private fun disconnected(
        session: SessionSnapshot,
        audio: AudioState,
        want: String,
        resumed: Boolean,
    ) {
        val phase = requireNotNull(session.currentPhase)
        // An unreachable phase is only tried again right after a resume.
        if (_unreachable.value == phase.id) {
            // A phase marked unreachable in a paused session returns here on every state change,
            // so no connect is tried until a resume.
            if (!resumed || session.status != SessionStatus.RUNNING) return
            _unreachable.value = null
            connectAttempts = 0
        }
        // A disconnect while an item was held or being resolved drops that load, flags it for
        // reload and pauses the session.
        if (loadItem != null || resolving != null) {
            lost(session, phase.id)
            return
        }
        if (session.status != SessionStatus.RUNNING) return
        // Only one reconnect or pending timeout at a time, unless the player failed.
        if (reconnecting?.isActive == true) return
        // A failed player state cuts a waiting timeout short, so the next attempt or the give-up
        // follows at once.
        if (connectTimeout?.isActive == true && !audio.failed) return
        connectTimeout?.cancel()
        connectTimeout = null
        // && binds tighter than ||, so an attempt is launched whenever fewer than
        // MAX_CONNECT_ATTEMPTS were made. Example: attempts start after 0, 1000 and 2000 ms. A
        // fourth call with nothing pending marks the phase unreachable.
        if (!audio.failed && connectAttempts <= 0 || connectAttempts < MAX_CONNECT_ATTEMPTS) {
            val delayMs = if (connectAttempts == 0) 0L else connectAttempts * CONNECT_BACKOFF_MS
            connectAttempts++
            reconnecting = scope.launch {
                delay(delayMs)
                // The phase may have changed during the delay, in which case this attempt is
                // dropped.
                if (loadKey != want) return@launch
                app.audio.connect()
                // An immediate failure goes back through step, which re-enters disconnected and
                // either schedules the next attempt or gives up.
                val granted = app.audio.state.value
                if (!granted.connected && granted.failed) {
                    // Connecting failed outright: let step decide what follows.
                    reconnecting = null
                    step(app.sessions.state.value.session, granted)
                    return@launch
                }
                // A connection that has not come up in time counts as failed.
                connectTimeout = scope.launch {
                    delay(CONNECT_TIMEOUT_MS)
                    val current = app.sessions.state.value.session
                    if (loadKey == want && !app.audio.state.value.connected
                        && wanted(current) == want
                    ) {
                        // Forcing failed = true lets disconnected pass its timeout guard and count
                        // this attempt.
                        step(current, app.audio.state.value.copy(failed = true))
                    }
                }
            }
            return
        }
        unreachable(session, phase.id)
    }

    /**
     * Forgets the held item but keeps loadKey and lastPositionMs. The generation bump voids any
     * pending resolve, and reloadAfterLoss makes the next running, connected step reload at the
     * saved position.
     */
    private fun lost(session: SessionSnapshot, phaseId: String) {
        loadItem = null
        seen = false
        resolving = null
        generation += 1
        reloadAfterLoss = true
        unreachable(session, phaseId)
    }

    /**
     * Give up on the player for [phaseId] and pause a running session.
     */
    private fun unreachable(session: SessionSnapshot, phaseId: String) {
        // Giving up ends the reconnect sequence; only a resume or retryConnection starts another.
        reconnecting?.cancel()
        reconnecting = null
        connectTimeout?.cancel()
        connectTimeout = null
        _unreachable.value = phaseId
        if (session.status == SessionStatus.RUNNING) {
            app.sessions.send(SessionCommand.Pause, session.sessionId, session.revision)
        }
    }

    /**
     * Recording the key makes a running step neither report nor reload for it. Only reset clears
     * failedKey, which means a new phase key is needed.
     */
    private fun fail(session: SessionSnapshot, key: String) {
        failedKey = key
        _missing.value = session.currentPhase?.id
        app.audio.stop()
        if (session.status == SessionStatus.RUNNING) {
            app.sessions.send(SessionCommand.Pause, session.sessionId, session.revision)
        }
    }

    /**
     * Bring the player in line with the session and report listened time back.
     */
    private fun step(session: SessionSnapshot, audio: AudioState) {
        // The stale-state check below keeps an old pair from making our item look gone, which
        // would trigger a pause or a reload.
        val want = wanted(session)
        // A player state from before our latest hand-off: skip it.
        if (audio.connected && loadItem != null && want == loadKey
            && audio.handOff != loadItem
            && app.audio.state.value.handOff == loadItem
        ) return

        val item = audio.phaseKey
        // Saved before any early return, so the next step can detect a PAUSED to RUNNING
        // transition.
        val previous = lastStatus
        lastStatus = session.status

        // Stop any item the player holds that is not the one wanted.
        if (item != null && (item != loadItem || loadKey != want)) app.audio.stop()

        // A single timestamp keeps the meter update and the total consistent within one step.
        val nowElapsed = SystemClock.elapsedRealtime()
        // New phase, new attempt or no audio phase: the meter is closed, load state is dropped,
        // and the base is the session's stored listened time, so counting continues from what the
        // session already holds.
        if (want != loadKey) {
            meter.stopped(nowElapsed)
            reset()
            lastPositionMs = 0L
            loadKey = want
            meterReset(session.phaseListenedMs ?: 0L)
        }

        // The meter counts only while our own item plays, connected, in a running session.
        val ours = item != null && item == loadItem
        val playing = want != null && ours && audio.connected && audio.playing &&
            session.status == SessionStatus.RUNNING
        if (playing) meter.playing(nowElapsed) else meter.stopped(nowElapsed)

        // Nothing asks for this phase's audio. Anything else held was stopped above.
        if (want == null) return

        // An interrupted session only stops our item, and loadItem stays set.
        if (session.status == SessionStatus.INTERRUPTED) {
            if (item != null && item == loadItem) app.audio.stop()
            return
        }

        // Not connected: reconnect or give up.
        if (!audio.connected) {
            disconnected(session, audio, want, previous == SessionStatus.PAUSED)
            return
        }

        // Connected: the reconnect sequence is over, and an unreachable mark is lifted once the
        // session runs again.
        connectAttempts = 0
        reconnecting?.cancel()
        reconnecting = null
        connectTimeout?.cancel()
        connectTimeout = null
        if (_unreachable.value != null && session.status == SessionStatus.RUNNING) {
            _unreachable.value = null
        }

        val phase = requireNotNull(session.currentPhase)
        // Example: with 12000 ms stored at reset and 3500 ms metered since, total is 15500.
        val total = listenBase + meter.total(nowElapsed)

        // The player reported the item we handed it as failed.
        if (failedKey != want && loadItem != null && audio.failed && audio.handOff == loadItem &&
            (ours || item == null)
        ) {
            // A failure is surfaced once per key, and only when it refers to our latest hand-off
            // while the player holds our item or nothing.
            fail(session, want)
            return
        }

        when (session.status) {
            SessionStatus.RUNNING -> {
                // After a failure the running session leaves this key alone.
                if (failedKey != want) {
                    // Ended is reported once per item.
                    if (ours && audio.ended) {
                        if (endedItem != loadItem) {
                            endedItem = loadItem
                            // Counting the final total as reported keeps later reports from
                            // repeating it.
                            reportedMs = total
                            app.sessions.send(
                                SessionCommand.MediaEnded(
                                    session.sessionId,
                                    phase.id,
                                    session.attemptOf(phase.id),
                                    total,
                                ),
                                session.sessionId,
                                session.revision,
                            )
                        }
                    } else if (ours) {
                        // Our item is held: note it as seen and track its position for a later
                        // reload.
                        seen = true
                        lastPositionMs = audio.positionMs
                        // Otherwise report runs. While playing it sends at most once per
                        // REPORT_EVERY_MS of new time, and when silent it sends any new time at
                        // once.
                        if (previous == SessionStatus.PAUSED && !audio.playing) {
                            // Back from a pause with our item held but silent: resume it.
                            app.audio.resumePhase()
                        } else report(session, phase.id, total, force = audio.playing.not())
                    } else if (resolving == null) {
                        // A lost load takes priority and reloads at the last known position.
                        if (reloadAfterLoss) {
                            reloadAfterLoss = false
                            load(want, phase.recording, phase.label, lastPositionMs)
                        } else when {
                            // Our item is gone after a pause: load it again where it left off.
                            seen && previous == SessionStatus.PAUSED ->
                                load(want, phase.recording, phase.label, lastPositionMs)

                            // Our item is gone while connected: pause the session.
                            seen && audio.connected -> app.sessions.send(
                                SessionCommand.Pause, session.sessionId, session.revision)

                            // Nothing loaded yet: load from the start.
                            loadItem == null -> load(want, phase.recording, phase.label, 0L)
                        }
                    }
                }
            }

            // Paused session: pause our playing item, otherwise report what was heard.
            SessionStatus.PAUSED -> if (ours && audio.playing) app.audio.pause()
            else report(session, phase.id, total, force = true)
            else -> {}
        }
    }

    /** Listened time of the current phase, or null when it is not ours. */
    fun sample(session: SessionSnapshot): Long? {
        // Null while resolving, after a loss, or for a phase that is not ours.
        val key = wanted(session) ?: return null
        if (key != loadKey || loadItem == null) return null
        val total = listenBase + meter.total(SystemClock.elapsedRealtime())
        // Raising reportedMs means a later report sends only time beyond what the sampler already
        // returned.
        reportedMs = maxOf(reportedMs, total)
        return total
    }

    /**
     * reportedMs starts at the base so the stored time is not sent again.
     */
    private fun meterReset(base: Long) {
        meter = ListenMeter()
        listenBase = base
        reportedMs = base
    }

    private fun report(
        session: SessionSnapshot,
        phaseId: String,
        total: Long,
        force: Boolean,
    ) {
        // Reported totals never go backwards. Example: with reportedMs 10000, an unforced total of
        // 13000 is skipped and 15000 is sent.
        if (total <= reportedMs) return
        if (!force && total - reportedMs < REPORT_EVERY_MS) return
        reportedMs = total
        app.sessions.send(
            SessionCommand.MediaListened(
                session.sessionId,
                phaseId,
                session.attemptOf(phaseId),
                total,
            ),
            session.sessionId,
            session.revision,
        )
    }

    /**
     * generation is captured so that a reset, loss or newer load during resolving makes this load
     * end without effect. Meanwhile resolving stops step from starting a second load.
     */
    private fun load(key: String, pin: RecordingPin?, title: String, startMs: Long) {
        val gen = ++generation
        resolving = gen
        seen = false
        loadItem = null
        scope.launch {
            // A missing pin counts as not found, so fail runs.
            val found = pin != null && resolver(pin)
            if (gen != generation) return@launch
            resolving = null
            val session = app.sessions.state.value.session
            // If the phase or status changed while resolving, the load is dropped. loadItem stays
            // null, so a later running step loads again.
            if (wanted(session) != key || session.status != SessionStatus.RUNNING) return@launch
            if (found.not()) {
                fail(session, key)
                return@launch
            }
            _missing.value = null
            // The generation suffix gives every load a distinct id, which lets endedItem and the
            // stale-state check tell reloads apart.
            val itemId = "$key:$gen"
            loadItem = itemId
            playRequests += 1
            // A non-null result from playPhase is handled as a lost load: the start position is
            // kept for the reload and a running session is paused.
            if (app.audio.playPhase(itemId, requireNotNull(pin), title, startMs) != null) {
                lastPositionMs = startMs
                val live = app.sessions.state.value.session
                lost(live, requireNotNull(session.currentPhase).id)
            }
        }
    }

    /** Whether the pin can be played; any error counts as not playable. */
    private suspend fun resolvable(pin: RecordingPin): Boolean = runCatching {
        when (pin.origin) {
            // PACKAGE_RESOURCE pins resolve through the catalogue and LIBRARY pins through the
            // recording library.
            MediaOrigin.PACKAGE_RESOURCE -> CatalogueRepository(app).resolvePinned(pin) != null
            MediaOrigin.LIBRARY -> RecordingLibrary(app).playableFile(pin) != null
        }
    }.getOrDefault(false)

    companion object {
        // Minimum new listened time between unforced reports while playing.
        const val REPORT_EVERY_MS = 5_000L
        // Connect attempts per sequence, extra delay per earlier attempt, and how long a started
        // connect may stay down before it counts as failed.
        const val MAX_CONNECT_ATTEMPTS = 3
        const val CONNECT_BACKOFF_MS = 1_000L
        const val CONNECT_TIMEOUT_MS = 10_000L
    }
}
