/*
 * Shows a dialog that creates or edits one cold-exposure journal record. Text fields hold editable
 * strings, and `currentCandidate` turns them into a `ColdExposure`, or null when any field fails
 * to parse. The confirm button sends that candidate to `owner` as a mutation keyed by a per-dialog
 * token. The controller's `results` map, read by that token, drives the busy, conflict and
 * unconfirmed notices, and a saved result closes the dialog once `owner.consume` accepts the
 * token. `coldRecordSaver` flattens records to strings so the base and submitted records survive
 * saved-state restoration along with the field values.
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
import eu.z4.core.model.ColdExposure
import eu.z4.core.model.ExposureOutcome
import eu.z4.core.model.JournalLocalMoment
import eu.z4.core.model.parseExposureSeconds
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID

/**
 * Every saveable value here is initialised only on first composition, so a later change to
 * `original`, `nowMs` or `currentZoneId` does not reset fields the user may already have edited.
 */
@Composable
fun ColdJournalDialog(
    owner: WaterJournalController,
    original: ColdExposure?,
    nowMs: Long,
    currentZoneId: String,
    close: () -> Unit,
) {
    // The dialog drops the platform default width (see `DialogProperties`) and takes the full width
    // up to 560dp, with 16dp side padding: with the platform width, a dialog holding a text field
    // never settles its layout under Robolectric on windows wider than 320dp (robolectric#8460).
    // `expected` is the base record sent with the mutation, and its outcome is displayed; it is
    // saved as a flat string list through `coldRecordSaver`.
    var expected by rememberSaveable(stateSaver = coldRecordSaver) { mutableStateOf(original) }
    // The token is the key for this dialog's entry in `owner.results` and for `consume`; saving it
    // lets a recreated dialog find a save that is still pending.
    val token = rememberSaveable { UUID.randomUUID().toString() }
    // An edit keeps the existing id, while a new record gets one UUID that persists across
    // recreation, so retries address the same record.
    val recordId = rememberSaveable { expected?.id ?: UUID.randomUUID().toString() }
    // A record with a session id is treated as measured: its start, zone and duration fields are
    // read-only, and `currentCandidate` copies those values from `expected`.
    val measured = expected?.sessionId != null
    val seed = expected
    // Splits the stored instant into a local date-time and an offset in the record's own zone,
    // which is not necessarily the device's current zone.
    val seedMoment = seed?.let {
        JournalLocalMoment.fromEpochMillis(it.startedAtMs, it.zoneId)
    }
    // Today's date in `currentZoneId`, used only for new records; for example, 23:30 UTC with zone
    // Europe/Berlin already gives the following day's date.
    val defaultDate = Instant.ofEpochMilli(nowMs)
        .atZone(ZoneId.of(currentZoneId)).toLocalDate().toString()
    var type by rememberSaveable { mutableStateOf(seed?.type.orEmpty()) }
    var date by rememberSaveable {
        mutableStateOf(seedMoment?.local?.toLocalDate()?.toString() ?: defaultDate)
    }
    var time by rememberSaveable { mutableStateOf(seedMoment?.local?.toLocalTime()?.toString().orEmpty()) }
    var zone by rememberSaveable { mutableStateOf(seed?.zoneId ?: currentZoneId) }
    // An empty offset means none is pinned, and `currentCandidate` then passes null to
    // `JournalLocalMoment`.
    var offset by rememberSaveable { mutableStateOf(seedMoment?.offset?.toString().orEmpty()) }
    // Shows milliseconds as seconds with scale 3: 1500 gives "1.5" and 60000 gives "60", because
    // `toPlainString` expands the 6E+1 that `stripTrailingZeros` produces.
    var seconds by rememberSaveable {
        mutableStateOf(seed?.let {
            BigDecimal.valueOf(it.elapsedMs, 3).stripTrailingZeros().toPlainString()
        }.orEmpty())
    }
    var temperature by rememberSaveable { mutableStateOf(seed?.temperatureC?.toPlainString().orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(seed?.notes.orEmpty()) }
    // Holds the candidate that `owner.submit` accepted; once it is set, all fields lock and the
    // confirm button resends this exact record rather than re-reading the fields.
    var submitted by rememberSaveable(stateSaver = coldRecordSaver) { mutableStateOf<ColdExposure?>(null) }
    var localRejected by rememberSaveable { mutableStateOf(false) }
    val completions by owner.results.collectAsStateWithLifecycle()
    val completion = completions[token]
    // While a save is in flight, the dismiss path and both buttons are disabled.
    val busy = completion?.saving == true
    val editable = submitted == null
    // Recomputed on every recomposition; a non-null value enables saving before the first
    // submission and suppresses the invalid notice.
    val parsed = currentCandidate(
        measured = measured,
        recordId = recordId,
        expected = expected,
        date = date,
        time = time,
        zone = zone,
        offset = offset,
        type = type,
        seconds = seconds,
        temperature = temperature,
        notes = notes,
    )
    // The dialog closes only if the controller agrees to consume the token; otherwise it stays
    // open.
    fun finish() { if (owner.consume(token)) close() }
    // Keyed on the saved flag, so the effect runs when it turns true, including right after
    // recreation if the save finished in the meantime.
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
        title = { Text(stringResource(R.string.cold_log_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.cold_log_help))
                if (measured) Text(stringResource(R.string.cold_measured_help))
                // Each field rejects the whole edit once the text would exceed its limit, rather
                // than truncating it.
                OutlinedTextField(
                    value = type,
                    onValueChange = { if (it.length <= 80) type = it },
                    enabled = editable,
                    singleLine = true,
                    label = { Text(stringResource(R.string.cold_session_type)) },
                )
                // Changing the local date, time or zone drops a previously resolved offset.
                OutlinedTextField(
                    value = date,
                    onValueChange = {
                        if (it.length <= 20) {
                            // Comparing with the current value means only a real text change
                            // clears the offset.
                            if (it != date) offset = ""
                            date = it
                        }
                    },
                    enabled = editable && !measured,
                    singleLine = true,
                    label = { Text(stringResource(R.string.sleep_date)) },
                )
                OutlinedTextField(
                    value = time,
                    onValueChange = {
                        if (it.length <= 30) {
                            if (it != time) offset = ""
                            time = it
                        }
                    },
                    enabled = editable && !measured,
                    singleLine = true,
                    label = { Text(stringResource(R.string.cold_started_time)) },
                )
                OutlinedTextField(
                    value = zone,
                    onValueChange = {
                        if (it.length <= 80) {
                            if (it != zone) offset = ""
                            zone = it
                        }
                    },
                    enabled = editable && !measured,
                    singleLine = true,
                    label = { Text(stringResource(R.string.sleep_zone)) },
                )
                // The 9-character limit fits the longest `ZoneOffset.of` form, such as
                // "+01:00:00".
                OutlinedTextField(
                    value = offset,
                    onValueChange = { if (it.length <= 9) offset = it },
                    enabled = editable && !measured,
                    singleLine = true,
                    label = { Text(stringResource(R.string.sleep_offset)) },
                )
                OutlinedTextField(
                    value = seconds,
                    onValueChange = { if (it.length <= 20) seconds = it },
                    enabled = editable && !measured,
                    singleLine = true,
                    label = { Text(stringResource(R.string.cold_exposure_seconds)) },
                )
                // An empty temperature means none; non-numeric text such as "cold" makes
                // `BigDecimal` throw, so the candidate becomes null.
                OutlinedTextField(
                    value = temperature,
                    onValueChange = { if (it.length <= 30) temperature = it },
                    enabled = editable,
                    singleLine = true,
                    label = { Text(stringResource(R.string.cold_temperature)) },
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { if (it.length <= 2000) notes = it },
                    enabled = editable,
                    singleLine = false,
                    label = { Text(stringResource(R.string.cold_notes)) },
                )
                // The outcome line appears only for existing records; new records receive LOGGED
                // in `currentCandidate` without it being displayed.
                expected?.let {
                    Text(
                        stringResource(
                            R.string.cold_recorded_outcome,
                            stringResource(
                                when (it.outcome) {
                                    ExposureOutcome.LOGGED -> R.string.cold_logged
                                    ExposureOutcome.COMPLETED -> R.string.cold_completed
                                    ExposureOutcome.STOPPED -> R.string.cold_stopped
                                    ExposureOutcome.INTERRUPTED ->
                                        R.string.cold_interrupted
                                }
                            ),
                        )
                    )
                }
                // The invalid notice waits until the type, time and seconds fields all have text,
                // so a fresh empty form shows no error; date is not checked because it is
                // prefilled.
                if (submitted == null && type.isNotBlank() && time.isNotBlank() &&
                    seconds.isNotBlank() && parsed == null
                ) {
                    Notice(stringResource(R.string.cold_invalid), true)
                }
                // A conflict takes precedence and also disables confirming; a finished result that
                // is neither saving nor saved is reported as unconfirmed.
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
                    val candidate = submitted ?: currentCandidate(
                        measured = measured,
                        recordId = recordId,
                        expected = expected,
                        date = date,
                        time = time,
                        zone = zone,
                        offset = offset,
                        type = type,
                        seconds = seconds,
                        temperature = temperature,
                        notes = notes,
                    )
                    if (candidate != null) {
                        // If the controller refuses the mutation, the fields stay editable and the
                        // busy notice appears; if it accepts, the candidate is frozen for any
                        // retries.
                        val accepted = owner.submit(
                            WaterJournalMutation.Cold(token, expected, candidate)
                        )
                        localRejected = !accepted
                        if (accepted) submitted = candidate
                    }
                },
            ) {
                // After an accepted submission, the label switches to retry, and pressing it
                // resends the same frozen candidate.
                Text(stringResource(
                    if (submitted == null) R.string.cold_save else R.string.water_retry
                ))
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = ::finish) { Text(stringResource(R.string.sleep_close)) } },
    )
}

/**
 * `runCatching` turns any failure (a parse error, a missing base record in measured mode, or
 * revision overflow) into null, which callers treat as invalid input.
 */
private fun currentCandidate(
    measured: Boolean,
    recordId: String,
    expected: ColdExposure?,
    date: String,
    time: String,
    zone: String,
    offset: String,
    type: String,
    seconds: String,
    temperature: String,
    notes: String,
): ColdExposure? = runCatching {
    // A measured record keeps its original start instant, whatever the disabled fields contain.
    val started = if (measured) {
        requireNotNull(expected).startedAtMs
    } else {
        // Date and time are trimmed and parsed as ISO values, so "7:05" fails because
        // `LocalTime.parse` needs a two-digit hour, and the candidate is null.
        JournalLocalMoment(
            LocalDate.parse(date.trim()).atTime(LocalTime.parse(time.trim())),
            zone.trim(),
            offset.trim().takeIf(String::isNotEmpty)?.let(ZoneOffset::of),
        ).toEpochMillis()
    }
    // Editing revision 4 produces revision 5, and a new record starts at 0; `addExact` throws at
    // `Long.MAX_VALUE`, which again yields null.
    ColdExposure(
        id = recordId,
        revision = expected?.let { Math.addExact(it.revision, 1L) } ?: 0L,
        type = type.trim(),
        startedAtMs = started,
        zoneId = if (measured) requireNotNull(expected).zoneId else zone.trim(),
        elapsedMs = if (measured) {
            // Measured duration comes from the base record, so the seconds text is never parsed in
            // this mode.
            requireNotNull(expected).elapsedMs
        } else {
            // Unlike the other text fields, the seconds string is passed to `parseExposureSeconds`
            // without trimming here.
            parseExposureSeconds(seconds)
        },
        temperatureC = temperature.trim().takeIf(String::isNotEmpty)?.let(::BigDecimal),
        notes = notes,
        outcome = expected?.outcome ?: ExposureOutcome.LOGGED,
        sessionId = expected?.sessionId,
        endedAtMs = expected?.endedAtMs,
        phaseId = expected?.phaseId,
        attempt = expected?.attempt,
    )
}.getOrNull()

// An empty list stands for no record.
val coldRecordSaver = Saver<ColdExposure?, List<String>>(
    save = { value -> value?.let { listOf(
        it.id, it.revision.toString(), it.type, it.startedAtMs.toString(), it.zoneId,
        it.elapsedMs.toString(), it.temperatureC?.toPlainString().orEmpty(), it.notes,
        it.outcome.name, it.sessionId.orEmpty(),
        it.endedAtMs?.toString().orEmpty(), it.phaseId.orEmpty(), it.attempt?.toString().orEmpty(),
    ) }.orEmpty() },
    restore = { values -> values.takeIf(List<String>::isNotEmpty)?.let {
        // Restore reads by position, so the 13 entries must stay in the same order as in `save`,
        // and empty strings come back as null for the optional fields.
        ColdExposure(
            it[0], it[1].toLong(), it[2], it[3].toLong(), it[4], it[5].toLong(),
            it[6].takeIf(String::isNotEmpty)?.let(::BigDecimal), it[7],
            ExposureOutcome.valueOf(it[8]), it[9].takeIf(String::isNotEmpty),
            it[10].takeIf(String::isNotEmpty)?.toLong(), it[11].takeIf(String::isNotEmpty),
            it[12].takeIf(String::isNotEmpty)?.toInt(),
        )
    } },
)
