/*
 * Shows a dialog that creates or edits one sleep journal record, built like ColdJournalDialog:
 * text fields hold editable strings for bedtime and wake (date, time, zone and offset, each read
 * through `JournalLocalMoment`), the optional quality and the notes. `sleepCandidate` turns them
 * into a `SleepRecord`, or null when any field fails to parse or breaks the record's rules. The
 * confirm button sends that candidate to `owner` as a mutation keyed by a per-dialog token, and the
 * controller's `results` entry for that token drives the busy, conflict and unconfirmed notices; a
 * saved result closes the dialog once `owner.consume` accepts the token. `sleepRecordSaver`
 * flattens records to strings so the base and submitted records survive saved-state restoration.
 */
package example.z4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.JournalLocalMoment
import eu.z4.core.model.SleepRecord
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID

/**
 * Dialog that adds a night to the sleep journal, or edits [original]. New records start with the
 * bedtime on the day before and the wake on the day of [nowMs] in [currentZoneId]; [close] is
 * called once the dialog may go away.
 */
@Composable
fun SleepJournalDialog(
    owner: WaterJournalController,
    original: SleepRecord?,
    nowMs: Long,
    currentZoneId: String,
    close: () -> Unit,
) {
    val expected by rememberSaveable(stateSaver = sleepRecordSaver) { mutableStateOf(original) }
    val token = rememberSaveable { UUID.randomUUID().toString() }
    val recordId = rememberSaveable { expected?.id ?: UUID.randomUUID().toString() }
    val seed = expected
    val bedMoment = seed?.let { JournalLocalMoment.fromEpochMillis(it.bedtimeAtMs, it.bedtimeZoneId) }
    val wakeMoment = seed?.let { JournalLocalMoment.fromEpochMillis(it.wakeAtMs, it.wakeZoneId) }
    val today = Instant.ofEpochMilli(nowMs).atZone(ZoneId.of(currentZoneId)).toLocalDate()
    var bedDate by rememberSaveable {
        mutableStateOf(bedMoment?.local?.toLocalDate()?.toString() ?: today.minusDays(1).toString())
    }
    var bedTime by rememberSaveable { mutableStateOf(bedMoment?.local?.toLocalTime()?.toString().orEmpty()) }
    var bedZone by rememberSaveable { mutableStateOf(seed?.bedtimeZoneId ?: currentZoneId) }
    var bedOffset by rememberSaveable { mutableStateOf(bedMoment?.offset?.toString().orEmpty()) }
    var wakeDate by rememberSaveable {
        mutableStateOf(wakeMoment?.local?.toLocalDate()?.toString() ?: today.toString())
    }
    var wakeTime by rememberSaveable { mutableStateOf(wakeMoment?.local?.toLocalTime()?.toString().orEmpty()) }
    var wakeZone by rememberSaveable { mutableStateOf(seed?.wakeZoneId ?: currentZoneId) }
    var wakeOffset by rememberSaveable { mutableStateOf(wakeMoment?.offset?.toString().orEmpty()) }
    var quality by rememberSaveable { mutableStateOf(seed?.quality?.toString().orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(seed?.notes.orEmpty()) }
    // Once a candidate is accepted, all fields lock and confirm resends this exact record.
    var submitted by rememberSaveable(stateSaver = sleepRecordSaver) { mutableStateOf<SleepRecord?>(null) }
    var localRejected by rememberSaveable { mutableStateOf(false) }
    val completions by owner.results.collectAsStateWithLifecycle()
    val completion = completions[token]
    val busy = completion?.saving == true
    val editable = submitted == null
    val candidate = {
        sleepCandidate(
            recordId, expected, bedDate, bedTime, bedZone, bedOffset,
            wakeDate, wakeTime, wakeZone, wakeOffset, quality, notes,
        )
    }
    val parsed = candidate()
    fun finish() { if (owner.consume(token)) close() }
    LaunchedEffect(completion?.saved) { if (completion?.saved == true) finish() }
    val panelModifier = Modifier
        .widthIn(max = 560.dp)
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
    AlertDialog(
        modifier = panelModifier,
        onDismissRequest = { if (!busy) finish() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
        title = { Text(stringResource(R.string.sleep_log_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Bedtime, then wake: each end has its own date, time, zone and offset; changing
                // the date, time or zone drops a previously resolved offset.
                Text(stringResource(R.string.sleep_bed_date), style = MaterialTheme.typography.titleSmall)
                JournalField(bedDate, 20, editable, R.string.sleep_date) { if (it != bedDate) bedOffset = ""; bedDate = it }
                JournalField(bedTime, 30, editable, R.string.sleep_bed_time) { if (it != bedTime) bedOffset = ""; bedTime = it }
                JournalField(bedZone, 80, editable, R.string.sleep_zone) { if (it != bedZone) bedOffset = ""; bedZone = it }
                JournalField(bedOffset, 9, editable, R.string.sleep_offset) { bedOffset = it }
                Text(stringResource(R.string.sleep_wake_time), style = MaterialTheme.typography.titleSmall)
                JournalField(wakeDate, 20, editable, R.string.sleep_date) { if (it != wakeDate) wakeOffset = ""; wakeDate = it }
                JournalField(wakeTime, 30, editable, R.string.sleep_wake_at) { if (it != wakeTime) wakeOffset = ""; wakeTime = it }
                JournalField(wakeZone, 80, editable, R.string.sleep_zone) { if (it != wakeZone) wakeOffset = ""; wakeZone = it }
                JournalField(wakeOffset, 9, editable, R.string.sleep_offset) { wakeOffset = it }
                JournalField(quality, 1, editable, R.string.sleep_quality) { quality = it }
                OutlinedTextField(
                    value = notes,
                    onValueChange = { if (it.length <= 2000) notes = it },
                    enabled = editable,
                    singleLine = false,
                    label = { Text(stringResource(R.string.sleep_notes)) },
                )
                // The invalid notice waits until both times have text, so a fresh form shows no
                // error.
                if (submitted == null && bedTime.isNotBlank() && wakeTime.isNotBlank() && parsed == null) {
                    Notice(stringResource(R.string.sleep_invalid), true)
                }
                if (completion?.conflict == true) {
                    Notice(stringResource(R.string.sleep_conflict), true)
                } else if (completion != null && !completion.saving && !completion.saved) {
                    Notice(stringResource(R.string.sleep_save_unconfirmed), true)
                }
                if (localRejected) Notice(stringResource(R.string.sleep_save_busy), true)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy &&
                    completion?.conflict != true &&
                    (submitted != null || parsed != null),
                onClick = {
                    val value = submitted ?: candidate()
                    if (value != null) {
                        val accepted = owner.submit(WaterJournalMutation.Sleep(token, expected, value))
                        localRejected = !accepted
                        if (accepted) submitted = value
                    }
                },
            ) {
                Text(stringResource(if (submitted == null) R.string.sleep_save else R.string.water_retry))
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = ::finish) { Text(stringResource(R.string.sleep_close)) } },
    )
}

/** One single-line field that refuses text longer than [max]. */
@Composable
private fun JournalField(value: String, max: Int, enabled: Boolean, label: Int, change: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= max) change(it) },
        enabled = enabled,
        singleLine = true,
        label = { Text(stringResource(label)) },
    )
}

/**
 * The record the fields describe, or null when any field fails to parse or the record's rules
 * (wake after bedtime, quality 1 to 5, notes up to 2000 characters) reject it. Editing revision 4
 * produces revision 5, and a new record starts at 0.
 */
private fun sleepCandidate(
    recordId: String,
    expected: SleepRecord?,
    bedDate: String,
    bedTime: String,
    bedZone: String,
    bedOffset: String,
    wakeDate: String,
    wakeTime: String,
    wakeZone: String,
    wakeOffset: String,
    quality: String,
    notes: String,
): SleepRecord? = runCatching {
    SleepRecord(
        id = recordId,
        revision = expected?.let { Math.addExact(it.revision, 1L) } ?: 0L,
        bedtimeAtMs = localMillis(bedDate, bedTime, bedZone, bedOffset),
        wakeAtMs = localMillis(wakeDate, wakeTime, wakeZone, wakeOffset),
        bedtimeZoneId = bedZone.trim(),
        wakeZoneId = wakeZone.trim(),
        quality = quality.trim().takeIf(String::isNotEmpty)?.toInt(),
        notes = notes,
    )
}.getOrNull()

// Date and time are trimmed and parsed as ISO values; an empty offset pins none.
private fun localMillis(date: String, time: String, zone: String, offset: String): Long =
    JournalLocalMoment(
        LocalDate.parse(date.trim()).atTime(LocalTime.parse(time.trim())),
        zone.trim(),
        offset.trim().takeIf(String::isNotEmpty)?.let(ZoneOffset::of),
    ).toEpochMillis()

/** Saves a sleep record as its 8 fields in order; an empty list stands for no record. */
val sleepRecordSaver = Saver<SleepRecord?, List<String>>(
    save = { value -> value?.let { listOf(
        it.id, it.revision.toString(), it.bedtimeAtMs.toString(), it.wakeAtMs.toString(),
        it.bedtimeZoneId, it.wakeZoneId, it.quality?.toString().orEmpty(), it.notes,
    ) }.orEmpty() },
    restore = { values -> values.takeIf(List<String>::isNotEmpty)?.let {
        SleepRecord(
            it[0], it[1].toLong(), it[2].toLong(), it[3].toLong(), it[4], it[5],
            it[6].takeIf(String::isNotEmpty)?.toInt(), it[7],
        )
    } },
)
