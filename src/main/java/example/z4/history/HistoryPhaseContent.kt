/*
 * Renders one plan phase's history entry as a column of text lines, setting the planned figures
 * from the phase spec beside what actually happened. Actual values come from the finished record
 * when there is one. Otherwise, if the checkpoint's current phase index equals this phase's
 * position in the plan, the checkpoint's live partial values are used. Reps and audio phases add
 * their own lines, and interrupted attempts follow with their count and summed time.
 */
package example.z4.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.z4.core.model.InterruptedAttempt
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseRecord
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.SessionCheckpoint
import example.z4.R

@Composable
internal fun ColumnScope.HistoryPhaseContent(
    phase: PhaseSpec,
    plannedDuration: Long?,
    checkpoint: SessionCheckpoint,
    record: PhaseRecord?,
    interrupted: List<InterruptedAttempt>,
) {
    val phases = checkpoint.plan.phases
    // Position is found by equality in the plan and is -1 when the phase isn't there, so the set
    // counter below then counts no REPS phases.
    val positionInPlan = phases.indexOf(phase)
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(phase.label, style = MaterialTheme.typography.titleMedium)
        // A null planned duration means the phase ran until the user ended it. Millisecond values
        // are shown as fractional seconds, e.g. 1500 gives 1.5.
        Text(if (plannedDuration != null) {
            stringResource(R.string.history_planned_seconds, plannedDuration / 1000.0)
        } else {
            stringResource(R.string.history_user_ended)
        })
        if (phase.type == PhaseType.REPS) {
            // The set number counts REPS phases up to and including this one: with REPS phases at
            // positions 0 and 2, position 2 gives 2.
            val reps = phases.take(positionInPlan + 1).count { it.type == PhaseType.REPS }
            val repsTotal = phases.count { it.type == PhaseType.REPS }
            Text(stringResource(R.string.set_progress, reps, repsTotal))
            phase.targetReps?.let { Text(stringResource(R.string.planned_reps, it)) }
            // The record's reps win, and the checkpoint's live count is used only while this phase
            // is the checkpoint's current one.
            val actualReps = record?.actualReps
                ?: checkpoint.phaseActualReps.takeIf { checkpoint.phaseIndex == positionInPlan }
            Text(
                if (actualReps == null) {
                    stringResource(R.string.actual_reps_unknown)
                } else {
                    stringResource(R.string.actual_reps_count, actualReps)
                },
            )
        }
        if (record?.outcome == PhaseOutcome.SKIPPED) {
            Text(stringResource(R.string.phase_skipped))
        }
        // Elapsed time falls back the same way: the finished record, then the current phase's
        // partial time, else not completed.
        if (record != null) {
            Text(stringResource(R.string.history_actual_seconds, record.elapsedMs / 1000.0))
        } else if (positionInPlan == checkpoint.phaseIndex) {
            Text(stringResource(R.string.history_partial_seconds, checkpoint.phaseElapsedMs / 1000.0))
        } else {
            Text(stringResource(R.string.history_not_completed))
        }
        if (phase.type == PhaseType.AUDIO) {
            val listenedMs = record?.listenedMs
                ?: checkpoint.phaseListenedMs.takeIf { checkpoint.phaseIndex == positionInPlan }
            Text(
                if (listenedMs == null) {
                    stringResource(R.string.history_listened_unknown)
                } else {
                    stringResource(R.string.history_listened_seconds, listenedMs / 1000.0)
                },
            )
            interrupted.forEach { attempt ->
                attempt.listenedMs?.let {
                    Text(stringResource(R.string.history_interrupted_listened, it / 1000.0))
                }
            }
        }
        // Interrupted reps are shown for every phase type, while interrupted listened times appear
        // only for audio phases.
        interrupted.forEach { attempt ->
            attempt.actualReps?.let { Text(stringResource(R.string.interrupted_reps, it)) }
        }
        if (interrupted.isNotEmpty()) {
            Text(
                stringResource(
                    R.string.history_interrupted_attempts,
                    interrupted.size,
                    interrupted.sumOf { it.elapsedMs } / 1000.0,
                ),
            )
        }
    }
}
