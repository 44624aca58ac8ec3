/*
 * Tests of the session engine's rules: the order of rejections, a clock that runs backwards, ticks
 * and breathing deadlines, pause, manual completion, skips and readiness stops, media callbacks,
 * ending and restarting, and recovery from a checkpoint.
 */
package eu.z4.core

import eu.z4.core.model.CompletionMode
import eu.z4.core.model.InterruptedAttempt
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseRecord
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionCheckpoint
import eu.z4.core.model.SessionPlan
import eu.z4.core.model.SessionStatus
import eu.z4.core.session.SessionCommand
import eu.z4.core.session.SessionCommand.CompletePhase
import eu.z4.core.session.SessionCommand.FinishInterrupted
import eu.z4.core.session.SessionCommand.MediaEnded
import eu.z4.core.session.SessionCommand.MediaListened
import eu.z4.core.session.SessionCommand.Pause
import eu.z4.core.session.SessionCommand.RestartPhase
import eu.z4.core.session.SessionCommand.Resume
import eu.z4.core.session.SessionCommand.SetActualReps
import eu.z4.core.session.SessionCommand.Skip
import eu.z4.core.session.SessionCommand.Start
import eu.z4.core.session.SessionCommand.Stop
import eu.z4.core.session.SessionCommand.Tick
import eu.z4.core.session.SessionEngine
import eu.z4.core.session.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test builds its own engine, and the send helper always passes the current revision, so only
 * the direct dispatch calls can hit the stale-revision check.
 */
class SessionEngineTest {

    /**
     * A TIMED phase lasts ms from the moment it starts running and ends on the first tick at or
     * after that deadline.
     */
    private fun timed(id: String, type: PhaseType, ms: Long) = PhaseSpec(id, type, CompletionMode.TIMED, ms)

    /**
     * A USER phase ends only on a command (CompletePhase or Skip), never on a tick.
     */
    private fun user(id: String, type: PhaseType) = PhaseSpec(id, type, CompletionMode.USER)

    /**
     * A MEDIA_END phase tied to a recording; it ends on a MediaEnded callback that matches this
     * session, phase and attempt.
     */
    private fun audio(id: String) =
        PhaseSpec(id, PhaseType.AUDIO, CompletionMode.MEDIA_END, recordingId = "rec.calm")

    private fun plan(vararg phases: PhaseSpec) = SessionPlan("plan", "Plan", 1, Pillar.BREATHE, phases.toList())

    /**
     * The engine starts in READY, which is the only state Start accepts.
     */
    private fun engine(vararg phases: PhaseSpec) = SessionEngine(SESSION, plan(*phases))

    /** An engine started at 1000 ms. */
    private fun started(vararg phases: PhaseSpec) = engine(*phases).also { it.send(Start, 1_000) }

    /**
     * Reading snapshot.revision just before dispatch means a command sent this way is never stale;
     * an accepted command that changes nothing keeps that revision.
     */
    private fun SessionEngine.send(command: SessionCommand, nowMs: Long): Transition =
        dispatch(command, nowMs, snapshot.revision)

    /**
     * Sixty seconds is longer than any clock these tests reach after a start at 1000, so no tick
     * ever finishes this phase.
     */
    private val move = timed("move", PhaseType.TIMED_MOVE, 60_000)

    @Test
    fun rejectionsComeInOrderAndLeaveTheClockAlone() {
        // Start at 1000 raised the revision from 0 to 1, so 0 is now stale.
        val engine = started(move)
        // The revision is checked before the time: -1 is reported as stale, not as negative.
        assertEquals("Stale revision", engine.dispatch(Tick, -1, 0).reason)
        assertEquals("Stale revision", engine.dispatch(Tick, 9_000, 0).reason)
        // With the right revision, the negative time is refused next.
        assertEquals("Monotonic time must be nonnegative", engine.dispatch(Tick, -1, 1).reason)
        // The rejected 9000 did not become the last clock, so 2000 is no step backwards.
        assertEquals(SessionStatus.PAUSED, engine.send(Pause, 2_000).snapshot.status)
        engine.send(Stop, 3_000)
        // The time check still runs after Stop, ahead of the finished-session check on the next
        // line.
        assertEquals("Monotonic time must be nonnegative", engine.send(Tick, -1).reason)
        assertEquals("Session is already finished", engine.send(Tick, 4_000).reason)
    }

    @Test
    fun aClockGoingBackwardsStopsOrInterrupts() {
        // Started at 1000 and ticked to 5000, then stopped at 3000: the banked time is 5000 - 1000
        // = 4000, taken from the latest clock seen, not the earlier one.
        val stopped = started(move)
        stopped.send(Tick, 5_000)
        val stop = stopped.send(Stop, 3_000).snapshot
        assertEquals(SessionStatus.STOPPED, stop.status)
        assertEquals(4_000L, stop.elapsedBeforeSegmentMs)

        val retention = started(user("hold", PhaseType.RETENTION))
        retention.send(Tick, 5_000)
        // Completing a RETENTION phase with a clock that has gone back ends the session as
        // STOPPED.
        assertEquals(SessionStatus.STOPPED, retention.send(CompletePhase, 3_000).snapshot.status)

        val other = started(move)
        other.send(Tick, 5_000)
        // Pause with a backwards clock is refused yet still moves the session to INTERRUPTED, so
        // the revision goes from 1 (after Start) to 2.
        val moved = other.send(Pause, 3_000)
        assertFalse(moved.accepted)
        assertEquals("Clock moved backwards", moved.reason)
        assertEquals(SessionStatus.INTERRUPTED, moved.snapshot.status)
        assertEquals(2L, moved.snapshot.revision)
        assertEquals(4_000L, moved.snapshot.elapsedBeforeSegmentMs)
    }

    @Test
    fun onlyDueTicksCompleteTimedPhases() {
        // Started at 1000, the 10 s phase is due at 11000.
        val engine = started(timed("move", PhaseType.TIMED_MOVE, 10_000), user("reps", PhaseType.REPS))
        assertEquals("Start requires READY", engine.send(Start, 1_500).reason)
        // A tick 1 ms before the deadline is accepted but changes nothing, so the revision stays
        // at 1.
        val early = engine.send(Tick, 10_999)
        assertTrue(early.accepted)
        assertEquals(1L, early.snapshot.revision)
        assertEquals(1, engine.send(Tick, 11_000).snapshot.phaseIndex)
        // A USER phase never completes on a tick.
        assertEquals(1, engine.send(Tick, 999_000).snapshot.phaseIndex)
    }

    @Test
    fun breathingDeadlinesChainWithoutDrift() {
        // Started at 0: the inhale is due at 20000 and the exhale at 24000.
        val engine = engine(timed("in", PhaseType.INHALE, 20_000), timed("out", PhaseType.EXHALE, 4_000))
        engine.send(Start, 0)
        // A late tick at 20300 moves straight on to the exhale in RUNNING, and the exhale's
        // deadline is chained from 20000, so 24000 - 20300 = 3700 ms remain.
        assertEquals(SessionStatus.RUNNING, engine.send(Tick, 20_300).snapshot.status)
        assertEquals(3_700L, engine.phaseRemainingMs(20_300))
        assertEquals(1, engine.send(Tick, 23_999).snapshot.phaseIndex)
        assertEquals(SessionStatus.COMPLETED, engine.send(Tick, 24_000).snapshot.status)
    }

    @Test
    fun lateOrMissedBreathingCuesInterrupt() {
        // Each call builds a fresh engine started at 0 whose inhale is due at 20000.
        fun breathing(nextMs: Long) =
            engine(timed("in", PhaseType.INHALE, 20_000), timed("out", PhaseType.EXHALE, nextMs))
                .also { it.send(Start, 0) }
        // A tick 1000 ms past the inhale deadline still advances, but one at 1001 ms interrupts.
        assertEquals(1, breathing(4_000).send(Tick, 21_000).snapshot.phaseIndex)
        val late = breathing(4_000).send(Tick, 21_001).snapshot
        assertEquals(SessionStatus.INTERRUPTED, late.status)
        assertEquals("Breathing cue was delayed; restart explicitly", late.interruptionReason)
        // With a 500 ms exhale, the tick at 20500 also reaches the exhale's deadline, so two cues
        // fall due at once and the session is interrupted with a different reason.
        val missed = breathing(500).send(Tick, 20_500).snapshot
        assertEquals(SessionStatus.INTERRUPTED, missed.status)
        assertEquals("Multiple breathing cues were missed; restart explicitly", missed.interruptionReason)
    }

    @Test
    fun pauseBanksTimeExceptOnBreathingPhases() {
        // Pause at 4000 banks 4000 - 1000 = 3000 ms, and the elapsed time stays there however late
        // it is read.
        val moving = started(move)
        assertEquals(SessionStatus.PAUSED, moving.send(Pause, 4_000).snapshot.status)
        assertEquals(3_000L, moving.phaseElapsedMs(50_000))
        // After Resume at 50000, the reading at 52000 is the banked 3000 plus the 2000 since
        // resuming.
        moving.send(Resume, 50_000)
        assertEquals(5_000L, moving.phaseElapsedMs(52_000))

        val breathing = started(timed("in", PhaseType.INHALE, 4_000))
        // A pause in a breathing phase interrupts instead, so there is nothing to resume.
        assertEquals(SessionStatus.INTERRUPTED, breathing.send(Pause, 2_000).snapshot.status)
        assertEquals("Resume requires a paused non-breathing phase", breathing.send(Resume, 2_500).reason)
    }

    @Test
    fun manualCompletionNeedsAUserPhaseAndEnteredReps() {
        val engine = started(user("reps", PhaseType.REPS), timed("rest", PhaseType.REST, 10_000))
        assertEquals("Enter actual repetitions first", engine.send(CompletePhase, 2_000).reason)
        // A count this large is refused.
        assertFalse(engine.send(SetActualReps(1_000_001), 2_000).accepted)
        val set = engine.send(SetActualReps(12), 2_000)
        // Sending the same count again is accepted without a new revision.
        val same = engine.send(SetActualReps(12), 2_100)
        assertTrue(same.accepted)
        assertEquals(set.snapshot.revision, same.snapshot.revision)
        // Zero is a valid count, and it replaces the 12.
        engine.send(SetActualReps(0), 2_200)
        engine.send(Pause, 3_000)
        // The phase can be completed from PAUSED: the record keeps the 2000 ms banked before the
        // pause, not 4000 - 1000.
        val done = engine.send(CompletePhase, 4_000).snapshot
        assertEquals(
            PhaseRecord("reps", 2_000, CompletionMode.USER, PhaseOutcome.COMPLETED, 0),
            done.completedPhases.single(),
        )
        // The next phase is TIMED, so it cannot be completed by hand.
        assertEquals("This phase cannot be completed manually now", engine.send(CompletePhase, 5_000).reason)
    }

    @Test
    fun skipsAndRetentionWaitAtReady() {
        // Prepare, two breathing phases, a retention hold and a recovery, started at 1000.
        val engine = started(
            user("prep", PhaseType.PREPARE),
            timed("in", PhaseType.INHALE, 4_000),
            timed("out", PhaseType.EXHALE, 4_000),
            user("hold", PhaseType.RETENTION),
            timed("recover", PhaseType.RECOVERY, 4_000),
        )
        // Breathing flows on after a prepare phase ...
        assertEquals(SessionStatus.RUNNING, engine.send(CompletePhase, 2_000).snapshot.status)
        // ... but not after a skip, which is recorded as SKIPPED.
        val skipped = engine.send(Skip, 3_000).snapshot
        assertEquals(SessionStatus.READY, skipped.status)
        assertEquals(PhaseOutcome.SKIPPED, skipped.completedPhases.last().outcome)
        // A skip from READY; the retention phase waits at READY either way.
        assertEquals(SessionStatus.READY, engine.send(Skip, 3_500).snapshot.status)
        assertEquals("hold", engine.snapshot.currentPhase?.id)
        engine.send(Start, 4_000)
        // Completing the hold at 9000 starts the timed recovery straight away.
        assertEquals(SessionStatus.RUNNING, engine.send(CompletePhase, 9_000).snapshot.status)
    }

    @Test
    fun mediaCallbacksMustMatchTheSessionPhaseAndAttempt() {
        // Attempt 0 is the first run of the listen phase; the move phase follows it.
        val engine = started(audio("listen"), move)
        assertEquals("Media callback for another session", engine.send(MediaEnded("other", "listen", 0), 2_000).reason)
        assertEquals("Media callback for another phase", engine.send(MediaEnded(SESSION, "move", 0), 2_000).reason)
        assertEquals(
            "Media callback for an earlier attempt",
            engine.send(MediaEnded(SESSION, "listen", 1), 2_000).reason,
        )
        assertEquals(
            "Listened time for another phase",
            engine.send(MediaListened(SESSION, "move", 0, 10), 2_000).reason,
        )
        // The report of 5000 ms listened is cut to the 4000 ms that have passed since the start at
        // 1000, and the timed move then starts RUNNING.
        val ended = engine.send(MediaEnded(SESSION, "listen", 0, listenedMs = 5_000), 5_000).snapshot
        assertEquals(4_000L, ended.completedPhases.single().listenedMs)
        assertEquals(SessionStatus.RUNNING, ended.status)
    }

    @Test
    fun listenedTimeIsClampedToElapsedAndOnlyGrows() {
        // Started at 1000, so 30000 ms have passed at 31000.
        val engine = started(audio("listen"))
        // A report 800 ms above the elapsed time is cut down to 30000.
        val clamped = engine.send(MediaListened(SESSION, "listen", 0, 30_800), 31_000).snapshot
        assertEquals(30_000L, clamped.phaseListenedMs)
        // At the same clock, 31001 is refused outright, not cut down.
        assertEquals("Invalid listened time", engine.send(MediaListened(SESSION, "listen", 0, 31_001), 31_000).reason)
        // A smaller value is accepted but leaves the snapshot exactly as it was.
        val lower = engine.send(MediaListened(SESSION, "listen", 0, 20_000), 31_000)
        assertTrue(lower.accepted)
        assertEquals(clamped, lower.snapshot)
    }

    @Test
    fun stopAndFinishLeaveTheCurrentPhaseUncompleted() {
        // The 1 s move, started at 1000, ends on the tick at 2000, so the stop at 3000 falls in
        // the REPS phase.
        val stopped = started(timed("move", PhaseType.TIMED_MOVE, 1_000), user("reps", PhaseType.REPS))
        stopped.send(Tick, 2_000)
        val stop = stopped.send(Stop, 3_000).snapshot
        assertEquals(SessionStatus.STOPPED, stop.status)
        assertEquals(listOf("move"), stop.completedPhases.map { it.phaseId })

        val finished = started(move)
        // FinishInterrupted needs an interrupted session.
        assertEquals("No interrupted session", finished.send(FinishInterrupted, 2_000).reason)
        // A blank reason is replaced with the default one checked on the next line.
        finished.send(SessionCommand.Interrupt(" "), 3_000)
        assertEquals("Session interrupted", finished.snapshot.interruptionReason)
        val finish = finished.send(FinishInterrupted, 4_000).snapshot
        assertEquals(SessionStatus.STOPPED, finish.status)
        assertTrue(finish.completedPhases.isEmpty())
    }

    @Test
    fun restartArchivesTheInterruptedAttempt() {
        // Started at 1000 on a single REPS phase.
        val engine = started(user("reps", PhaseType.REPS))
        assertEquals("Restart requires INTERRUPTED", engine.send(RestartPhase, 1_500).reason)
        engine.send(SetActualReps(5), 2_000)
        // The interrupt at 4000 archives an attempt with 4000 - 1000 = 3000 ms and the 5 reps
        // entered.
        engine.send(SessionCommand.Interrupt("Phone call"), 4_000)
        // Restart clears the reps and times the phase again from 9000, so 500 ms have passed at
        // 9500; the attempt counter for the phase rises to 1.
        val restarted = engine.send(RestartPhase, 9_000).snapshot
        assertEquals(SessionStatus.RUNNING, restarted.status)
        assertEquals(listOf(InterruptedAttempt("reps", 3_000, "Phone call", 5)), restarted.interruptedAttempts)
        assertEquals(null, restarted.phaseActualReps)
        assertEquals(500L, engine.phaseElapsedMs(9_500))
        assertEquals(1, restarted.attemptOf("reps"))
    }

    /** A valid checkpoint: the REPS phase done, the AUDIO phase current with time listened. */
    private val saved = SessionCheckpoint(
        sessionId = SESSION,
        plan = plan(user("reps", PhaseType.REPS), audio("listen"), move),
        status = SessionStatus.RUNNING,
        phaseIndex = 1,
        revision = 3,
        phaseElapsedMs = 2_000,
        completedPhases = listOf(PhaseRecord("reps", 1_000, CompletionMode.USER, actualReps = 5)),
        phaseListenedMs = 1_500,
    )

    @Test
    fun checkpointAndRecoverRoundTripIntoAnInterruptedSession() {
        // Started at 1000 (revision 1), and the reps entered at 3000 give revision 2.
        val engine = started(user("reps", PhaseType.REPS))
        engine.send(SetActualReps(7), 3_000)
        // A checkpoint may not be taken at a clock earlier than the last one seen, 3000.
        assertThrows(IllegalArgumentException::class.java) { engine.checkpoint(2_999) }
        // Recovery always yields INTERRUPTED and adds one revision, 2 to 3; the banked time is
        // 4000 - 1000.
        val back = SessionEngine.recover(engine.checkpoint(4_000)).snapshot
        assertEquals(SessionStatus.INTERRUPTED, back.status)
        assertEquals(3L, back.revision)
        assertEquals(3_000L, back.elapsedBeforeSegmentMs)
        assertEquals(7, back.phaseActualReps)

        val recovered = SessionEngine.recover(saved)
        // Recovering saved at revision 3 yields 4, so 3 is stale.
        assertEquals("Stale revision", recovered.dispatch(RestartPhase, 0, 3).reason)
        // The new process may use any monotonic base.
        assertEquals(SessionStatus.RUNNING, recovered.send(RestartPhase, 0).snapshot.status)
        // A STOPPED checkpoint comes back STOPPED, not INTERRUPTED.
        val finished = SessionEngine.recover(saved.copy(status = SessionStatus.STOPPED))
        assertEquals(SessionStatus.STOPPED, finished.snapshot.status)

        // Recovery lifts the revision to Long.MAX_VALUE, so the next accepted change has no
        // revision left and throws.
        val exhausted = SessionEngine.recover(saved.copy(revision = Long.MAX_VALUE - 1))
        val thrown = assertThrows(IllegalStateException::class.java) { exhausted.send(Skip, 0) }
        assertEquals("Revision exhausted", thrown.message)
    }

    @Test
    fun recoverRejectsEveryBrokenInvariant() {
        // Each copy changes one field of saved; each must fail recovery with
        // IllegalArgumentException.
        val broken = listOf(
            saved.copy(revision = Long.MAX_VALUE),
            saved.copy(phaseElapsedMs = -1),
            saved.copy(phaseIndex = 2),
            saved.copy(completedPhases = listOf(PhaseRecord("listen", 1_000, CompletionMode.USER))),
            saved.copy(completedPhases = listOf(PhaseRecord("reps", 1_000, CompletionMode.TIMED))),
            saved.copy(completedPhases = listOf(PhaseRecord("reps", 1_000, CompletionMode.USER, listenedMs = 10))),
            saved.copy(phaseActualReps = 3),
            saved.copy(phaseListenedMs = 2_001),
            saved.copy(interruptedAttempts = listOf(InterruptedAttempt("gone", 0, "x"))),
            saved.copy(interruptedAttempts = listOf(InterruptedAttempt("reps", 0, "x", listenedMs = 1))),
            saved.copy(status = SessionStatus.COMPLETED),
            saved.copy(
                phaseIndex = 3,
                phaseListenedMs = null,
                completedPhases = listOf(
                    PhaseRecord("reps", 1_000, CompletionMode.USER),
                    PhaseRecord("listen", 1_000, CompletionMode.MEDIA_END),
                    PhaseRecord("move", 1_000, CompletionMode.TIMED),
                ),
            ),
        )
        // The unchanged checkpoint recovers, so each failure below comes from its own change.
        SessionEngine.recover(saved)
        broken.forEachIndexed { index, checkpoint ->
            assertThrows("case $index", IllegalArgumentException::class.java) { SessionEngine.recover(checkpoint) }
        }
    }

    private companion object {
        /**
         * The session id that media callbacks must carry to be accepted.
         */
        const val SESSION = "session-1"
    }
}
