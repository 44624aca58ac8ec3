/*
 * The AIR hub and the BREATHE screen, where a practice session runs. The hub lists the BREATHE
 * plans, the catalogue activities of the AIR modules, the entry to mentalization and the planned
 * modules. BREATHE shows the current session (header, phase timer, reps field, audio problems), gives
 * the breath cues, and sends every button to the view model as a command for the session and
 * revision it shows.
 */
package example.z4

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.Element
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionSnapshot
import eu.z4.core.model.SessionStatus
import eu.z4.core.model.Z4Module
import eu.z4.core.session.SessionCommand
import example.z4.mentalization.clock

/** Route.AIR: the breathing plans, the AIR catalogue activities, mentalization and planned modules. */
@Composable
internal fun AirScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    // Routine catalogue state; catalogueActivities adds nothing until its activities are loaded.
    val catalogue by app.routines.state.collectAsStateWithLifecycle()
    // Remembered per app and model, so the lambda stays the same across recompositions. It selects
    // the activity in routines before navigating to ACTIVITY.
    val open = remember(app, model) {
        { id: String ->
            app.routines.openActivity(id)
            model.navigate(Route.ACTIVITY)
        }
    }
    val colors = Element.AIR.tint()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text(stringResource(R.string.element_air), style = MaterialTheme.typography.headlineMedium) }
        // The storage card shows only after initialization, so a failure in the first load is not
        // shown on this hub.
        if (state.saveError && state.initialized) item { StorageProblem(model, state) }
        // An open session blocks new plans; this leads back to it.
        if (state.recorded && !state.session.isTerminal) {
            item {
                TextButton(onClick = { model.navigate(Route.BREATHE) }) { Text(stringResource(R.string.move_defer)) }
            }
        }
        item { SectionEyebrow(stringResource(R.string.air_plans_section)) }
        // Only plans of the BREATHE pillar are listed, keyed by id. Their cards are disabled
        // whenever model.canStartNew is false.
        items(model.plans.filter { it.pillar == Pillar.BREATHE }, key = { it.id }) { plan ->
            LibraryCard(
                title = plan.title,
                detail = stringResource(R.string.plan_phase_count, plan.phases.size),
                icon = Element.AIR.icon,
                tint = colors.fill,
                onTint = colors.onFill,
                enabled = model.canStartNew,
            ) { model.openPractice(plan.id) }
        }
        // Two catalogue sections, energy exercises then breathing, each under its own heading and
        // passed the same open lambda.
        catalogueActivities(this, catalogue, Z4Module.ENERGY_EXERCISES, R.string.air_energy_section, open)
        catalogueActivities(this, catalogue, Z4Module.BREATHING, R.string.air_breathing_section, open)
        item { SectionEyebrow(stringResource(R.string.mentalization)) }
        // Mentalization depends only on storage being initialized, not on canStartNew, so an open
        // session does not disable it.
        item {
            LibraryCard(
                title = stringResource(R.string.mentalization),
                detail = stringResource(R.string.air_mentalization_detail),
                icon = Element.AIR.icon,
                tint = colors.soft,
                onTint = colors.onSoft,
                enabled = state.initialized,
            ) { model.navigate(Route.MENTALIZATION) }
        }
        // plannedModules adds the in-preparation section only when AIR has modules in that list.
        plannedModules(Element.AIR)
    }
}

/**
 * Route.BREATHE: the session's header, the phase timer, the reps field of REPS phases, the audio
 * problems of AUDIO phases and the buttons the status allows; a finished session shows its summary.
 */
@Composable
internal fun BreatheScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val session = state.session
    val phase = session.currentPhase
    val missing by app.practiceAudio.missing.collectAsStateWithLifecycle()
    val unreachable by app.practiceAudio.unreachable.collectAsStateWithLifecycle()
    // The session id and revision are captured from this composition's snapshot, not read from the
    // model when the button is tapped.
    val send = { command: SessionCommand -> model.send(command, session.sessionId, session.revision) }
    // Called ahead of the layout on every recomposition, so the cues follow the snapshot even
    // while the summary is shown.
    BreathCues(session, app)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(session.plan.title, style = MaterialTheme.typography.headlineSmall)
        // phaseIndex is zero-based, so it is shown plus one: index 0 of 4 phases reads as 1 of 4.
        if (phase != null) {
            Text(
                stringResource(R.string.breathe_phase_of, session.phaseIndex + 1, session.plan.phases.size, phase.label),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // getValue throws for a status with no entry. STATUS_LABELS has one for each of the six
        // statuses the button switch below handles.
        Chip(stringResource(STATUS_LABELS.getValue(session.status)))
        // The reason shows only while the session is INTERRUPTED and carries one.
        if (session.status == SessionStatus.INTERRUPTED) session.interruptionReason?.let { Notice(it) }
        if (state.saving) Text(stringResource(R.string.breathe_saving), style = MaterialTheme.typography.bodySmall)
        if (state.saveError) StorageProblem(model, state)
        // A terminal session, or one with no current phase, shows the summary and returns from the
        // Column, so the timer and buttons are not drawn.
        if (session.isTerminal || phase == null) {
            // Only phases with outcome COMPLETED count. Three COMPLETED phases of five planned
            // read as 3 of 5.
            val done = session.completedPhases.count { it.outcome == PhaseOutcome.COMPLETED }
            Text(
                stringResource(R.string.breathe_summary, done, session.plan.phases.size),
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(onClick = model::prepareAnother, enabled = model.canStartNew) {
                Text(stringResource(R.string.breathe_another))
            }
            // Back goes to the route that parentOf picks for BREATHE in the current state.
            TextButton(onClick = { model.navigate(parentOf(Route.BREATHE, state)) }) {
                Text(stringResource(R.string.back))
            }
            return@Column
        }
        PhaseTimer(phase, state)
        // The distance line shows only for phases with a target distance.
        phase.targetDistanceM?.let { Text(stringResource(R.string.breathe_distance, it)) }
        if (phase.type == PhaseType.REPS) RepsField(model, state, phase)
        // Each audio notice shows only when the phase id that practiceAudio reports is this
        // phase's id, so a problem from another phase is not shown here.
        if (phase.type == PhaseType.AUDIO && missing == phase.id) Notice(stringResource(R.string.breathe_audio_missing), error = true)
        if (phase.type == PhaseType.AUDIO && unreachable == phase.id) {
            Notice(stringResource(R.string.breathe_audio_unreachable), error = true)
            TextButton(onClick = app.practiceAudio::retryConnection) { Text(stringResource(R.string.retry)) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            // The Done button is offered only for phases the user completes.
            val user = phase.completion == CompletionMode.USER
            // A REPS phase can be done only once its reps are entered, as the engine requires.
            val completable = phase.type != PhaseType.REPS || session.phaseActualReps != null
            when (session.status) {
                SessionStatus.READY -> {
                    Button(onClick = { send(SessionCommand.Start) }) { Text(stringResource(R.string.breathe_start)) }
                    // Before the start, Skip and Stop appear only when the session is already
                    // recorded.
                    if (state.recorded) {
                        TextButton(onClick = { send(SessionCommand.Skip) }) { Text(stringResource(R.string.breathe_skip)) }
                        TextButton(onClick = { send(SessionCommand.Stop) }) { Text(stringResource(R.string.breathe_stop)) }
                    }
                }
                SessionStatus.RUNNING, SessionStatus.PAUSED -> {
                    if (user) {
                        Button(onClick = { send(SessionCommand.CompletePhase) }, enabled = completable) {
                            Text(stringResource(R.string.breathe_done))
                        }
                    }
                    // The engine interrupts a breathing phase that is paused.
                    if (session.status == SessionStatus.RUNNING) {
                        TextButton(onClick = { send(SessionCommand.Pause) }) { Text(stringResource(R.string.breathe_pause)) }
                    } else {
                        TextButton(onClick = { send(SessionCommand.Resume) }) { Text(stringResource(R.string.breathe_resume)) }
                    }
                    TextButton(onClick = { send(SessionCommand.Skip) }) { Text(stringResource(R.string.breathe_skip)) }
                    TextButton(onClick = { send(SessionCommand.Stop) }) { Text(stringResource(R.string.breathe_stop)) }
                }
                // An interrupted phase can be restarted, the session finished, or the phase
                // skipped; Stop is not offered in this state.
                SessionStatus.INTERRUPTED -> {
                    Button(onClick = { send(SessionCommand.RestartPhase) }) { Text(stringResource(R.string.breathe_restart)) }
                    TextButton(onClick = { send(SessionCommand.FinishInterrupted) }) {
                        Text(stringResource(R.string.breathe_finish))
                    }
                    TextButton(onClick = { send(SessionCommand.Skip) }) { Text(stringResource(R.string.breathe_skip)) }
                }
                // Terminal statuses do not reach this point because of the early return above;
                // this branch keeps the when complete.
                SessionStatus.COMPLETED, SessionStatus.STOPPED -> Unit
            }
        }
    }
}

/**
 * The breath cues switched on in ABOUT: when a running session changes to a timed breathing phase,
 * a short vibration and one beep. The phase of a session already running when the screen opens
 * has had its cue.
 */
@Composable
private fun BreathCues(session: SessionSnapshot, app: Z4Application) {
    val display by app.displaySettings.settings.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // One ToneGenerator per composition, released by the DisposableEffect when BreathCues leaves
    // composition.
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }
    DisposableEffect(tones) { onDispose(tones::release) }
    // The pair of session id and phase index identifies the phase a cue belongs to.
    val at = session.sessionId to session.phaseIndex
    // Seeded with the current phase only if the session is RUNNING at first composition, so that
    // phase is not cued again. Otherwise the value is null, and the first RUNNING phase gets its
    // cue.
    var cued by remember { mutableStateOf(at.takeIf { session.status == SessionStatus.RUNNING }) }
    // Restarts on every change of phase key or status. Pausing and resuming the same phase finds
    // at == cued and gives no second cue.
    LaunchedEffect(at, session.status) {
        if (session.status != SessionStatus.RUNNING || at == cued) return@LaunchedEffect
        // The phase is marked before the type checks, so a phase that gets no cue is not checked
        // again either.
        cued = at
        val phase = session.currentPhase
        if (phase == null || !phase.isBreathing || phase.completion != CompletionMode.TIMED) return@LaunchedEffect
        // The settings are read at the moment of the change. The vibration is skipped when the
        // device has no Vibrator service.
        if (display.breathVibration) {
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(BREATH_CUE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        // startTone takes the length in milliseconds as an Int.
        if (display.breathTone) tones.startTone(ToneGenerator.TONE_PROP_BEEP, BREATH_CUE_MS.toInt())
    }
}

/**
 * Length of both the vibration and the beep, in milliseconds.
 */
private const val BREATH_CUE_MS = 80L

/**
 * Label resource for the status chip, looked up with getValue.
 */
private val STATUS_LABELS = mapOf(
    SessionStatus.READY to R.string.breathe_status_ready,
    SessionStatus.RUNNING to R.string.breathe_status_running,
    SessionStatus.PAUSED to R.string.breathe_status_paused,
    SessionStatus.INTERRUPTED to R.string.breathe_status_interrupted,
    SessionStatus.COMPLETED to R.string.status_completed,
    SessionStatus.STOPPED to R.string.status_stopped,
)

/**
 * The phase clock in the timer style: time left of a TIMED phase, time spent otherwise. Breathing
 * phases draw it in the breath circle, which grows on an inhale and shrinks on an exhale unless
 * motion is reduced.
 */
@Composable
private fun PhaseTimer(phase: PhaseSpec, state: Z4UiState) {
    val timed = phase.completion == CompletionMode.TIMED
    // clock formats the remaining time for TIMED phases and the elapsed time for all others.
    val text = clock(if (timed) state.phaseRemainingMs else state.phaseElapsedMs)
    if (!phase.isBreathing) {
        Text(text, style = MaterialTheme.typography.displayLarge)
        return
    }
    val zc = LocalZ4Colors.current
    // The elapsed fraction is derived from the time left: a 10 000 ms phase with 2 500 ms left
    // gives 1 − 0.25 = 0.75. A phase without a duration counts as 1.
    val progress = phase.durationMs?.let { 1f - state.phaseRemainingMs.toFloat() / it } ?: 1f
    // An inhale grows from 0.6 to 1.0 of the circle, and an exhale shrinks from 1.0 to 0.6. At
    // progress 0.75 an inhale draws at 0.9 and an exhale at 0.7. Other breathing phases, and
    // reduced motion, keep 1.
    val scale = when {
        LocalReduceMotion.current -> 1f
        phase.type == PhaseType.INHALE -> 0.6f + 0.4f * progress
        phase.type == PhaseType.EXHALE -> 1f - 0.4f * progress
        else -> 1f
    }
    // The outer Box keeps the full breath-circle size, so only the drawn circle scales and the
    // layout around it does not move.
    Box(Modifier.size(Z4Size.breathCircle), contentAlignment = Alignment.Center) {
        Box(Modifier.fillMaxSize().scale(scale).background(zc.breathe, CircleShape))
        Text(text, style = MaterialTheme.typography.displayLarge, color = zc.onBreathe)
    }
}

/**
 * The target reps and the actual-reps field of a REPS phase. A text that is not a whole number
 * is not sent; the error shows while the field holds anything but the count the session accepted.
 */
@Composable
private fun RepsField(model: Z4ViewModel, state: Z4UiState, phase: PhaseSpec) {
    val session = state.session
    // The number of interrupted attempts is part of the key, so restarting the phase resets the
    // field.
    val attempts = session.interruptedAttempts.size
    // The text is reset to the session's accepted count whenever the session, phase or attempt
    // count changes; with no count it starts empty.
    var text by remember(session.sessionId, phase.id, attempts) {
        mutableStateOf(session.phaseActualReps?.toString() ?: "")
    }
    phase.targetReps?.let { Text(stringResource(R.string.planned_reps, it)) }
    // Every keystroke stays in the field. Empty text sends null to clear the count, a whole number
    // (negatives included) is sent as is, and anything else stays local.
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value
            val reps = value.toIntOrNull()
            if (value.isEmpty() || reps != null) model.editActualReps(reps, session.sessionId, phase.id, attempts)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.breathe_reps)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    // With the session holding 10, the text "12" or "abc" shows the error, while "10" does not.
    // Empty text never shows it.
    val refused = text.isNotEmpty() && text.toIntOrNull().let { it == null || it != session.phaseActualReps }
    if (refused) ErrorText(stringResource(R.string.breathe_reps_invalid))
}
