/*
 * The MENTALIZATION screen: the recording library, import, the player and the bell timer. It
 * connects the audio view model when shown, imports files and packs through the system picker,
 * keeps a picked file in a form until its details are saved, plays a recording from its resume
 * position and starts the timer with the saved choice.
 */
package example.z4

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.ResumeRule
import example.z4.media.AudioRefusal
import example.z4.media.AudioState
import example.z4.media.AudioViewModel
import example.z4.mentalization.ImportStatus
import example.z4.mentalization.MentalizationViewModel
import example.z4.mentalization.PendingImport
import example.z4.mentalization.RecordingEntity
import example.z4.mentalization.TimerChoice
import example.z4.mentalization.clock

/**
 * Route.MENTALIZATION. A refusal of play or of the timer shows until the next attempt; system back
 * closes an open import form first.
 */
@Composable
internal fun MentalizationScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application, audio: AudioViewModel) {
    val mentalization = app.mentalization
    val recordings by mentalization.recordings.collectAsStateWithLifecycle()
    val pending by mentalization.pending.collectAsStateWithLifecycle()
    val status by mentalization.status.collectAsStateWithLifecycle()
    val timer by mentalization.timer.collectAsStateWithLifecycle()
    val player by audio.state.collectAsStateWithLifecycle()
    var refusal by remember { mutableStateOf<AudioRefusal?>(null) }
    // Play and the timer need the session; connect does nothing while an attempt is active.
    LaunchedEffect(audio) { audio.connect() }
    BackHandler(enabled = pending != null) { mentalization.cancelPending() }
    val category = stringResource(R.string.mentalization)
    val timerTitle = stringResource(R.string.mentalization_timer)
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { mentalization.picked(it, category) }
    }
    val pickPack = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(mentalization::importPack)
    }
    val working = status == ImportStatus.Working
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(stringResource(R.string.mentalization), style = MaterialTheme.typography.headlineMedium) }
        refusal?.let { item { Notice(stringResource(refusalText(it)), error = true) } }
        if (player.title != null) item { PlayerCard(player, audio) }
        item { SectionEyebrow(stringResource(R.string.mentalization_library)) }
        item {
            Row {
                TextButton(onClick = { pickFile.launch(arrayOf("audio/*")) }, enabled = !working) {
                    Text(stringResource(R.string.mentalization_import_file))
                }
                TextButton(onClick = { pickPack.launch(arrayOf("application/zip")) }, enabled = !working) {
                    Text(stringResource(R.string.mentalization_import_pack))
                }
            }
        }
        if (status != ImportStatus.Idle) item { ImportStatusLine(status, mentalization::clearStatus) }
        pending?.let { item { PendingForm(it, working, mentalization) } }
        val list = recordings
        when {
            list == null -> item { RetainedProgress() }
            list.isEmpty() -> item { Text(stringResource(R.string.mentalization_empty), style = MaterialTheme.typography.bodyLarge) }
            else -> items(list, key = { it.id }) { recording ->
                RecordingCard(
                    recording,
                    play = { refusal = audio.play(recording.id, ResumeRule.position(recording.positionMs, recording.durationMs)) },
                    favourite = { mentalization.setFavourite(recording.id, it) },
                    remove = { mentalization.remove(recording.id) },
                )
            }
        }
        item { SectionEyebrow(stringResource(R.string.mentalization_timer_section)) }
        item {
            TimerForm(timer) { choice ->
                mentalization.setTimer(choice)
                val saved = mentalization.timer.value
                refusal = audio.startTimer(saved.minutes, saved.opening, saved.intervalMinutes, saved.ending, timerTitle)
            }
        }
    }
}

private fun refusalText(refusal: AudioRefusal): Int = when (refusal) {
    AudioRefusal.PRACTICE_ACTIVE -> R.string.mentalization_refused_practice
    AudioRefusal.NOT_CONNECTED -> R.string.mentalization_refused_connection
}

/** The loaded item: title, position, play or pause, seeking (not for a timer) and stop. */
@Composable
private fun PlayerCard(player: AudioState, audio: AudioViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
    ) {
        Column(Modifier.padding(Z4Spacing.space4), verticalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
            Text(player.title.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.mentalization_position, clock(player.positionMs), clock(player.durationMs)))
            if (player.failed) ErrorText(stringResource(R.string.mentalization_play_failed))
            if (player.ended) Text(stringResource(R.string.mentalization_ended))
            Row {
                if (player.playing) {
                    TextButton(onClick = audio::pause) { Text(stringResource(R.string.mentalization_pause)) }
                } else {
                    TextButton(onClick = audio::resume) { Text(stringResource(R.string.mentalization_resume)) }
                }
                TextButton(onClick = audio::stop) { Text(stringResource(R.string.mentalization_stop)) }
            }
            if (!player.timer) {
                Row {
                    TextButton(onClick = { audio.seekBy(-15_000L) }) { Text(stringResource(R.string.mentalization_back_15)) }
                    TextButton(onClick = { audio.seekBy(15_000L) }) { Text(stringResource(R.string.mentalization_forward_15)) }
                }
            }
        }
    }
}

/** The outcome of the latest import or removal, dismissible once it is no longer working. */
@Composable
private fun ImportStatusLine(status: ImportStatus, clear: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Z4Spacing.space1)) {
        Notice(
            when (status) {
                ImportStatus.Idle, ImportStatus.Working -> stringResource(R.string.mentalization_importing)
                is ImportStatus.AddedFile -> stringResource(R.string.mentalization_added, status.title)
                is ImportStatus.RemovedKept -> stringResource(R.string.mentalization_removed_kept, status.title)
                is ImportStatus.Done -> stringResource(
                    R.string.mentalization_pack_done,
                    status.report.added.size,
                    status.report.upgraded.size,
                    status.report.unchanged.size,
                )
                is ImportStatus.Failed -> stringResource(R.string.mentalization_import_failed, status.reason)
            },
            error = status is ImportStatus.Failed,
        )
        if (status != ImportStatus.Working) TextButton(onClick = clear) { Text(stringResource(R.string.mentalization_dismiss)) }
    }
}

/** The details of a picked file, saved with savePending; a failed save keeps the form filled. */
@Composable
private fun PendingForm(pending: PendingImport, working: Boolean, mentalization: MentalizationViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
    ) {
        Column(Modifier.padding(Z4Spacing.space4), verticalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
            Text(stringResource(R.string.mentalization_new_recording), style = MaterialTheme.typography.titleMedium)
            PendingField(R.string.mentalization_field_title, pending.title) { mentalization.editPending(pending.copy(title = it)) }
            PendingField(R.string.mentalization_field_language, pending.language) { mentalization.editPending(pending.copy(language = it)) }
            PendingField(R.string.mentalization_field_category, pending.category) { mentalization.editPending(pending.copy(category = it)) }
            OutlinedTextField(
                value = pending.description,
                onValueChange = { mentalization.editPending(pending.copy(description = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.mentalization_field_description)) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
                Button(onClick = mentalization::savePending, enabled = !working) { Text(stringResource(R.string.mentalization_save)) }
                TextButton(onClick = mentalization::cancelPending) { Text(stringResource(R.string.mentalization_cancel)) }
            }
        }
    }
}

@Composable
private fun PendingField(label: Int, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
    )
}

/** One recording: title, category and length, where a replay resumes, play, favourite and remove. */
@Composable
private fun RecordingCard(recording: RecordingEntity, play: () -> Unit, favourite: (Boolean) -> Unit, remove: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(Z4Spacing.space4), verticalArrangement = Arrangement.spacedBy(Z4Spacing.space1)) {
            Text(recording.title, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.mentalization_recording_detail, recording.category, clock(recording.durationMs)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val resumeAt = ResumeRule.position(recording.positionMs, recording.durationMs)
            if (resumeAt > 0) Text(stringResource(R.string.mentalization_resumes_at, clock(resumeAt)), style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = play) { Text(stringResource(R.string.mentalization_play)) }
                Row(
                    Modifier.weight(1f).toggleable(value = recording.favourite, role = Role.Checkbox, onValueChange = favourite),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = recording.favourite, onCheckedChange = null)
                    Text(stringResource(R.string.mentalization_favourite))
                }
                TextButton(onClick = remove) { Text(stringResource(R.string.mentalization_remove)) }
            }
        }
    }
}

/**
 * The timer choice, edited here and saved when the timer starts: minutes that are no number keep
 * the saved value, and an interval outside 1–120 means none, as when the choice is loaded.
 */
@Composable
private fun TimerForm(timer: TimerChoice, start: (TimerChoice) -> Unit) {
    var minutes by remember(timer) { mutableStateOf(timer.minutes.toString()) }
    var interval by remember(timer) { mutableStateOf(timer.intervalMinutes?.toString().orEmpty()) }
    var opening by remember(timer) { mutableStateOf(timer.opening) }
    var ending by remember(timer) { mutableStateOf(timer.ending) }
    Column(verticalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
        OutlinedTextField(
            value = minutes,
            onValueChange = { minutes = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mentalization_timer_minutes)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        TimerSwitch(R.string.mentalization_timer_opening, opening) { opening = it }
        OutlinedTextField(
            value = interval,
            onValueChange = { interval = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mentalization_timer_interval)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        TimerSwitch(R.string.mentalization_timer_ending, ending) { ending = it }
        Button(onClick = {
            start(
                TimerChoice(
                    minutes = minutes.trim().toIntOrNull() ?: timer.minutes,
                    opening = opening,
                    intervalMinutes = interval.trim().toIntOrNull()?.takeIf { it in 1..120 },
                    ending = ending,
                ),
            )
        }) { Text(stringResource(R.string.mentalization_timer_start)) }
    }
}

/** A labelled switch whose whole row toggles. */
@Composable
private fun TimerSwitch(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
