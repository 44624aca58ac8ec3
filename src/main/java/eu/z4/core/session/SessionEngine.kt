/*
 * Drives one guided session through the ordered phases of a plan as a state machine with statuses
 * READY, RUNNING, PAUSED, INTERRUPTED, COMPLETED and STOPPED. Callers send commands to dispatch
 * with a monotonic time and the revision they last saw. Each accepted change replaces the
 * immutable snapshot through update, which bumps the revision. The deadline for timed breathing
 * phases and the last seen clock live only in the engine, outside the snapshot. checkpoint exports
 * a persistable view, and recover rebuilds an engine from it after validating every invariant.
 */
package eu.z4.core.session

import eu.z4.core.model.CompletionMode
import eu.z4.core.model.InterruptedAttempt
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseRecord
import eu.z4.core.model.PhaseType
import eu.z4.core.model.SessionCheckpoint
import eu.z4.core.model.SessionPlan
import eu.z4.core.model.SessionSnapshot
import eu.z4.core.model.SessionStatus

import java.util.Collections

/**
 * The private constructor takes a ready-made snapshot, so recover can install a validated state
 * without going through initialSnapshot.
 */
class SessionEngine private constructor(initial: SessionSnapshot) {

    /**
     * Starts at phase index 0 with the snapshot defaults and a frozen copy of the plan; a blank
     * session id throws.
     */
    constructor(sessionId: String, plan: SessionPlan) : this(initialSnapshot(sessionId, plan))

    /**
     * Replaced only as a whole copy, and every accepted change increments the revision so stale
     * callers can be detected.
     */
    var snapshot = initial
        private set

    /**
     * Absolute monotonic time at which the current timed breathing phase ends. It is not
     * checkpointed, so after recover it is null until the phase is started or restarted.
     */
    private var breathingDeadlineMs: Long? = null
    /**
     * Latest time accepted by dispatch, used to detect a clock that moved backwards.
     */
    private var lastClockMs: Long? = null

    /**
     * A running timed breathing phase counts down to its fixed deadline; otherwise the duration
     * minus elapsed is used, and a phase without a duration yields 0. Example: deadline 10000 at
     * now 9400 gives 600.
     */
    fun phaseRemainingMs(nowMs: Long): Long = when {
        snapshot.status == SessionStatus.RUNNING && breathingDeadlineMs != null ->
            (breathingDeadlineMs!! - nowMs).coerceAtLeast(0)
        else -> ((snapshot.currentPhase?.durationMs ?: 0L) - phaseElapsedMs(nowMs)).coerceAtLeast(0)
    }

    /**
     * Adds the banked time to the live segment only while RUNNING. Example: banked 3000, segment
     * started at 5000, now 6500 gives 4500.
     */
    fun phaseElapsedMs(nowMs: Long): Long {
        val segmentStart = snapshot.segmentStartedAtMs
        val liveDelta = if (snapshot.status == SessionStatus.RUNNING && segmentStart != null) {
            (nowMs - segmentStart).coerceAtLeast(0)
        } else {
            0L
        }
        return snapshot.elapsedBeforeSegmentMs.saturatingAdd(liveDelta)
    }

    fun checkpoint(nowMs: Long): SessionCheckpoint {
        // Throws for negative time or time earlier than the last dispatched clock, but does not
        // itself advance lastClockMs.
        require(nowMs >= 0 && (lastClockMs == null || nowMs >= lastClockMs!!))
        return snapshot.run {
            SessionCheckpoint(
                sessionId = sessionId,
                plan = plan.frozen(),
                status = status,
                phaseIndex = phaseIndex,
                revision = revision,
                phaseElapsedMs = phaseElapsedMs(nowMs),
                completedPhases = completedPhases.immutableCopy(),
                interruptedAttempts = interruptedAttempts.immutableCopy(),
                phaseActualReps = phaseActualReps,
                phaseListenedMs = phaseListenedMs,
            )
        }
    }

    /**
     * Checks run in a fixed order: stale revision, negative time, terminal session, clock
     * regression, then command rules. The first three rejections leave lastClockMs untouched.
     */
    fun dispatch(command: SessionCommand, nowMs: Long, expectedRevision: Long): Transition {
        if (expectedRevision != snapshot.revision) return reject("Stale revision")
        if (nowMs < 0) return reject("Monotonic time must be nonnegative")
        if (snapshot.isTerminal) return reject("Session is already finished")

        // A clock that moved backwards only lets stopping commands end the session cleanly.
        val previousClock = lastClockMs
        // Elapsed time is closed at the previous clock, because the new reading cannot be compared
        // with the segment start.
        if (previousClock != null && nowMs < previousClock) {
            return when {
                command == SessionCommand.Stop || command == SessionCommand.FinishInterrupted -> {
                    lastClockMs = nowMs
                    finish(previousClock)
                }
                // A retention phase ends the session as STOPPED here instead of being recorded as
                // completed.
                command == SessionCommand.CompletePhase &&
                    snapshot.currentPhase?.type == PhaseType.RETENTION -> {
                    lastClockMs = nowMs
                    finish(previousClock)
                }
                else -> {
                    interrupt(previousClock, "Monotonic clock reset; restart the phase explicitly")
                    lastClockMs = nowMs
                    // Reports failure although interrupt already replaced the snapshot and bumped
                    // the revision, so callers must refresh their revision.
                    Transition(false, snapshot, "Clock moved backwards")
                }
            }
        }
        lastClockMs = nowMs

        // Without a current phase every remaining command is rejected.
        val phase = snapshot.currentPhase ?: return reject("No current phase")
        return when (command) {
            SessionCommand.Start ->
                if (snapshot.status == SessionStatus.READY) {
                    running(nowMs)
                } else {
                    reject("Start requires READY")
                }
            SessionCommand.Tick -> {
                if (snapshot.status != SessionStatus.RUNNING) return reject("Tick requires RUNNING")
                val duration = phase.durationMs
                val timedDeadline = breathingDeadlineMs
                // For a timed breathing phase the fixed deadline decides, not the elapsed time.
                // Other phases are due once their elapsed time reaches the duration.
                val due = if (timedDeadline != null) {
                    nowMs >= timedDeadline
                } else {
                    duration != null && phaseElapsedMs(nowMs) >= duration
                }
                // Only TIMED phases complete on a tick; a tick that is not due is accepted without
                // changing the revision.
                if (phase.completion == CompletionMode.TIMED && due) {
                    if (phase.isBreathing) {
                        val deadline = requireNotNull(timedDeadline)
                        // Example: deadline 20000 with a tick at 21200 is 1200 late, which is more
                        // than 1000, so the phase is interrupted. requireNotNull throws if a
                        // breathing phase has no deadline.
                        if (nowMs - deadline > MAX_BREATH_CUE_LATENESS_MS) {
                            return interrupt(nowMs, "Breathing cue was delayed; restart explicitly")
                        }
                    }
                    // The following timed breathing phase would already be over as well.
                    val nextProtocolCue = timedDeadline?.let { deadline ->
                        val next = snapshot.plan.phases.getOrNull(snapshot.phaseIndex + 1)
                        next != null && next.isBreathing &&
                            (next.completion == CompletionMode.TIMED) &&
                            nowMs >= deadline.saturatingAdd(requireNotNull(next.durationMs))
                    } ?: false
                    if (nextProtocolCue) {
                        return interrupt(
                            nowMs,
                            "Multiple breathing cues were missed; restart explicitly"
                        )
                    }
                    complete(nowMs)
                } else {
                    Transition(true, snapshot)
                }
            }
            // Breathing phases cannot be paused and are interrupted instead. Other phases bank
            // their elapsed time so the clock stops.
            SessionCommand.Pause -> {
                if (snapshot.status != SessionStatus.RUNNING) return reject("Pause requires RUNNING")
                if (phase.isBreathing) {
                    interrupt(nowMs, "Breathing paused; restart explicitly")
                } else {
                    update(
                        snapshot.copy(
                            status = SessionStatus.PAUSED,
                            elapsedBeforeSegmentMs = phaseElapsedMs(nowMs),
                            segmentStartedAtMs = null,
                        )
                    )
                }
            }
            // Only non-breathing phases reach PAUSED, so resuming keeps the banked elapsed time
            // and opens a new segment.
            SessionCommand.Resume ->
                if (snapshot.status == SessionStatus.PAUSED && !phase.isBreathing) {
                    running(nowMs)
                } else {
                    reject("Resume requires a paused non-breathing phase")
                }
            // Only USER-completed phases accept this, even while paused. REPS phases need an
            // entered count first.
            SessionCommand.CompletePhase ->
                if (
                    phase.completion == CompletionMode.USER &&
                    snapshot.status in setOf(SessionStatus.RUNNING, SessionStatus.PAUSED)
                ) {
                    if (phase.type == PhaseType.REPS && snapshot.phaseActualReps == null) {
                        reject("Enter actual repetitions first")
                    } else {
                        complete(nowMs)
                    }
                } else {
                    reject("This phase cannot be completed manually now")
                }
            is SessionCommand.SetActualReps -> {
                val repetitions = command.actual
                if (
                    phase.type != PhaseType.REPS ||
                    snapshot.status !in setOf(SessionStatus.RUNNING, SessionStatus.PAUSED) ||
                    repetitions != null && repetitions !in 0..1_000_000
                ) {
                    reject("Invalid manual repetition entry")
                } else if (repetitions == snapshot.phaseActualReps) {
                    Transition(true, snapshot)
                } else {
                    update(snapshot.copy(phaseActualReps = repetitions))
                }
            }
            // Skip is accepted in any non-terminal status, including READY and INTERRUPTED, and
            // records the phase as SKIPPED.
            SessionCommand.Skip -> complete(nowMs, PhaseOutcome.SKIPPED)
            is SessionCommand.MediaEnded -> when {
                command.sessionId != snapshot.sessionId ->
                    reject("Media callback for another session")
                command.phaseId != phase.id -> reject("Media callback for another phase")
                command.attempt != snapshot.attemptOf(phase.id) ->
                    reject("Media callback for an earlier attempt")
                phase.completion != CompletionMode.MEDIA_END || snapshot.status != SessionStatus.RUNNING ->
                    reject("No active media phase")
                else -> {
                    // An out-of-range listened time is ignored rather than rejected. The direct
                    // assignment skips the revision bump because complete bumps it right after.
                    command.listenedMs?.let { listened(it, nowMs) }?.let {
                        snapshot = snapshot.copy(
                            phaseListenedMs = maxOf(it, snapshot.phaseListenedMs ?: 0)
                        )
                    }
                    complete(nowMs)
                }
            }
            is SessionCommand.MediaListened -> when {
                command.sessionId != snapshot.sessionId || command.phaseId != phase.id ->
                    reject("Listened time for another phase")
                command.attempt != snapshot.attemptOf(phase.id) ->
                    reject("Listened time for an earlier attempt")
                phase.type != PhaseType.AUDIO ||
                    snapshot.status !in setOf(SessionStatus.RUNNING, SessionStatus.PAUSED) ->
                    reject("No active media phase")
                else -> {
                    val accepted = listened(command.listenedMs, nowMs)
                        ?: return reject("Invalid listened time")
                    // The -1 default lets a first report of 0 be stored; equal or lower reports
                    // are no-ops.
                    if (accepted <= (snapshot.phaseListenedMs ?: -1L)) {
                        Transition(true, snapshot)
                    } else {
                        update(snapshot.copy(phaseListenedMs = accepted))
                    }
                }
            }
            // Stop ends the session from any non-terminal status, keeping the current phase out of
            // completedPhases.
            SessionCommand.Stop -> finish(nowMs)
            SessionCommand.FinishInterrupted ->
                if (snapshot.status == SessionStatus.INTERRUPTED) {
                    finish(nowMs)
                } else {
                    reject("No interrupted session")
                }
            // Archives the interrupted run as an attempt and reruns the phase from zero with a
            // fresh breathing deadline.
            SessionCommand.RestartPhase -> {
                if (snapshot.status != SessionStatus.INTERRUPTED) return reject("Restart requires INTERRUPTED")
                val attempt = InterruptedAttempt(
                    phase.id,
                    snapshot.elapsedBeforeSegmentMs,
                    snapshot.interruptionReason ?: "Interrupted",
                    snapshot.phaseActualReps,
                    snapshot.phaseListenedMs?.coerceAtMost(snapshot.elapsedBeforeSegmentMs),
                )
                breathingDeadlineMs =
                    if (phase.isBreathing && phase.completion == CompletionMode.TIMED) {
                        nowMs.saturatingAdd(requireNotNull(phase.durationMs))
                    } else {
                        null
                    }
                update(
                    snapshot.copy(
                        status = SessionStatus.RUNNING,
                        elapsedBeforeSegmentMs = 0,
                        segmentStartedAtMs = nowMs,
                        interruptionReason = null,
                        interruptedAttempts = (snapshot.interruptedAttempts + attempt).immutableCopy(),
                        phaseActualReps = null,
                        phaseListenedMs = null,
                    )
                )
            }
            is SessionCommand.Interrupt -> interrupt(nowMs, command.reason.ifBlank { "Session interrupted" })
        }
    }

    /**
     * Records the current phase, moves the index forward and picks the next status and breathing
     * deadline.
     */
    private fun complete(
        nowMs: Long,
        outcome: PhaseOutcome = PhaseOutcome.COMPLETED,
    ): Transition {
        val completed = requireNotNull(snapshot.currentPhase)
        val elapsed = phaseElapsedMs(nowMs)
        val records = (snapshot.completedPhases + PhaseRecord(
            completed.id,
            elapsed,
            completed.completion,
            outcome,
            snapshot.phaseActualReps,
            snapshot.phaseListenedMs?.coerceAtMost(elapsed),
        )).immutableCopy()
        val nextIndex = snapshot.phaseIndex + 1
        val next = snapshot.plan.phases.getOrNull(nextIndex)
        // Breathing flows on without a readiness stop only after a finished breathing or prepare phase.
        val continuesBreathing = outcome != PhaseOutcome.SKIPPED &&
            (completed.isBreathing || completed.type == PhaseType.PREPARE)
        // A retention phase always waits at READY for an explicit Start.
        val nextNeedsReadiness = next?.type == PhaseType.RETENTION ||
            (next?.isBreathing == true && !continuesBreathing)
        val nextStatus = when {
            next == null -> SessionStatus.COMPLETED
            nextNeedsReadiness -> SessionStatus.READY
            else -> SessionStatus.RUNNING
        }
        // Example: previous deadline 20000, a tick handled at 20300 and a next duration of 4000
        // give a deadline of 24000, not 24300.
        breathingDeadlineMs =
            if (nextStatus == SessionStatus.RUNNING && next?.isBreathing == true &&
                next.completion == CompletionMode.TIMED
            ) {
                // Chain timed breathing phases from the previous deadline to avoid drift.
                val deadline = if (
                    completed.isBreathing &&
                    completed.completion == CompletionMode.TIMED &&
                    breathingDeadlineMs != null
                ) {
                    breathingDeadlineMs!!
                } else {
                    nowMs
                }
                deadline.saturatingAdd(requireNotNull(next.durationMs))
            } else {
                null
            }
        return update(
            snapshot.copy(
                phaseIndex = nextIndex,
                elapsedBeforeSegmentMs = 0,
                segmentStartedAtMs = nowMs.takeIf { nextStatus == SessionStatus.RUNNING },
                completedPhases = records,
                status = nextStatus,
                interruptionReason = null,
                phaseActualReps = null,
                phaseListenedMs = null,
            )
        )
    }

    /**
     * Accepts values from 0 up to elapsed plus 1000 ms and clamps them to elapsed. Example:
     * elapsed 30000 and a report of 30800 stores 30000; 31500 or a negative value returns null.
     */
    private fun listened(value: Long, nowMs: Long): Long? {
        val current = phaseElapsedMs(nowMs)
        return if (value in 0..current.saturatingAdd(LISTEN_TOLERANCE_MS)) {
            minOf(value, current)
        } else {
            null
        }
    }

    /**
     * Used for Start and Resume: banked elapsed time is kept, and timed breathing phases get a
     * deadline of the full duration from now.
     */
    private fun running(nowMs: Long): Transition {
        val phase = requireNotNull(snapshot.currentPhase)
        breathingDeadlineMs =
            if (phase.isBreathing && phase.completion == CompletionMode.TIMED) {
                nowMs.saturatingAdd(requireNotNull(phase.durationMs))
            } else {
                null
            }
        return update(
            snapshot.copy(
                status = SessionStatus.RUNNING,
                segmentStartedAtMs = nowMs,
                interruptionReason = null,
            )
        )
    }

    /**
     * Banks elapsed time up to nowMs, which is the previous clock when time moved backwards, and
     * drops the breathing deadline.
     */
    private fun interrupt(nowMs: Long, reason: String): Transition {
        breathingDeadlineMs = null
        return update(
            snapshot.copy(
                status = SessionStatus.INTERRUPTED,
                elapsedBeforeSegmentMs = phaseElapsedMs(nowMs),
                segmentStartedAtMs = null,
                interruptionReason = reason,
            )
        )
    }

    /**
     * Banks elapsed time and marks the session STOPPED. The current phase is not appended to
     * completedPhases.
     */
    private fun finish(nowMs: Long): Transition {
        breathingDeadlineMs = null
        return update(
            snapshot.copy(
                status = SessionStatus.STOPPED,
                elapsedBeforeSegmentMs = phaseElapsedMs(nowMs),
                segmentStartedAtMs = null,
            )
        )
    }

    /**
     * The revision always derives from the current snapshot, not from the copy passed in, and the
     * engine throws rather than wrapping at Long.MAX_VALUE.
     */
    private fun update(next: SessionSnapshot): Transition {
        if (snapshot.revision == Long.MAX_VALUE) error("Revision exhausted")
        snapshot = next.copy(revision = snapshot.revision + 1)
        return Transition(true, snapshot)
    }

    /**
     * A rejection returns the unchanged snapshot and revision together with the reason.
     */
    private fun reject(reason: String) = Transition(false, snapshot, reason)

    companion object {
        const val MAX_BREATH_CUE_LATENESS_MS = 1_000L
        const val LISTEN_TOLERANCE_MS = 1_000L

        private fun initialSnapshot(sessionId: String, plan: SessionPlan): SessionSnapshot {
            require(sessionId.isNotBlank())
            return SessionSnapshot(sessionId, plan.frozen())
        }

        // Rebuilds an engine from a checkpoint and throws IllegalArgumentException if any
        // consistency check fails. A non-terminal session comes back INTERRUPTED with its revision
        // bumped, so commands addressed to the pre-loss revision are rejected. The clock history
        // and breathing deadline start empty, so the new process may use any monotonic base.
        fun recover(saved: SessionCheckpoint): SessionEngine {
            require(saved.sessionId.isNotBlank())
            // Keeping the revision below the maximum guarantees the +1 below cannot overflow.
            require(saved.revision in 0 until Long.MAX_VALUE)
            require(saved.phaseElapsedMs >= 0)
            require(saved.phaseIndex in 0..saved.plan.phases.size)
            require(saved.completedPhases.size == saved.phaseIndex)
            // Completed records must name exactly the plan's leading phases, in order.
            require(saved.completedPhases.map { it.phaseId } ==
                saved.plan.phases.take(saved.phaseIndex).map { it.id })
            require(saved.completedPhases.all { it.elapsedMs >= 0 })
            // zip stops at the shorter list, which here is the completed records.
            require(
                saved.completedPhases.zip(saved.plan.phases).all { (record, phase) ->
                    record.completion == phase.completion &&
                        validReps(record.actualReps, phase.type)
                }
            )
            require(validReps(saved.phaseActualReps, saved.plan.phases.getOrNull(saved.phaseIndex)?.type))
            require(
                saved.completedPhases.zip(saved.plan.phases).all { (recorded, phase) ->
                    validListened(recorded.listenedMs, phase.type, recorded.elapsedMs)
                }
            )
            require(
                validListened(
                    saved.phaseListenedMs,
                    saved.plan.phases.getOrNull(saved.phaseIndex)?.type,
                    saved.phaseElapsedMs,
                )
            )
            // Each archived attempt must refer to some phase in the plan, with listened time valid
            // for that phase's type.
            require(saved.interruptedAttempts.all { attempt ->
                saved.plan.phases.any {
                    it.id == attempt.phaseId &&
                        validListened(attempt.listenedMs, it.type, attempt.elapsedMs)
                }
            })
            require(saved.interruptedAttempts.all { attempt ->
                attempt.elapsedMs >= 0 &&
                    saved.plan.phases.any {
                        it.id == attempt.phaseId && validReps(attempt.actualReps, it.type)
                    }
            })
            val terminal = saved.status == SessionStatus.COMPLETED ||
                saved.status == SessionStatus.STOPPED
            // An index equal to the phase count is allowed only for COMPLETED, and COMPLETED
            // requires it.
            require(saved.phaseIndex < saved.plan.phases.size || saved.status == SessionStatus.COMPLETED)
            require(saved.status != SessionStatus.COMPLETED ||
                saved.phaseIndex == saved.plan.phases.size)
            // A non-terminal session never resumes by itself after recovery.
            return SessionEngine(
                SessionSnapshot(
                    sessionId = saved.sessionId,
                    plan = saved.plan.frozen(),
                    status = if (terminal) saved.status else SessionStatus.INTERRUPTED,
                    phaseIndex = saved.phaseIndex,
                    revision = saved.revision + 1,
                    elapsedBeforeSegmentMs = saved.phaseElapsedMs,
                    segmentStartedAtMs = null,
                    completedPhases = saved.completedPhases.immutableCopy(),
                    interruptionReason = if (terminal) {
                        null
                    } else {
                        "Recovered after process loss; explicit restart required"
                    },
                    interruptedAttempts = saved.interruptedAttempts.immutableCopy(),
                    phaseActualReps = saved.phaseActualReps,
                    phaseListenedMs = saved.phaseListenedMs,
                )
            )
        }

        // && binds tighter than ||, so a non-null value must belong to an AUDIO phase and lie
        // within 0..maxMs.
        private fun validListened(listened: Long?, type: PhaseType?, maxMs: Long) =
            listened == null || type == PhaseType.AUDIO && listened in 0..maxMs

        // A non-null count is valid only for REPS phases and within 0..1_000_000.
        private fun validReps(actual: Int?, type: PhaseType?): Boolean =
            actual == null || type == PhaseType.REPS && actual in 0..1_000_000

        private fun SessionPlan.frozen(): SessionPlan =
            copy(phases = phases.immutableCopy())

        // The list is copied before being wrapped, so later changes to the source do not show
        // through.
        private fun <T> List<T>.immutableCopy(): List<T> =
            Collections.unmodifiableList(ArrayList(this))

        // Caps instead of overflowing. Example: Long.MAX_VALUE - 5 plus 10 yields Long.MAX_VALUE.
        private fun Long.saturatingAdd(other: Long): Long =
            if (Long.MAX_VALUE - this >= other) this + other else Long.MAX_VALUE
    }
}
