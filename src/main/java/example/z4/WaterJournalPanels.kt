/*
 * Renders the cold-exposure and sleep journal cards. Each panel keeps saveable flags for adding,
 * editing and showing history, and opening the history asks the controller's matching reader to
 * refresh. The shared JournalHistory collects a reader's history state and shows loading, failure,
 * unreadable-count and empty notices, the record rows, and the newer, older and refresh paging
 * buttons. Each row is drawn by a lambda from the panel, which is also told whether editing is
 * allowed. Choosing add or edit sets panel state that opens the matching dialog, and the dialog's
 * dismiss callback resets both flags.
 */
package example.z4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.ColdExposure
import eu.z4.core.model.ExposureOutcome
import eu.z4.core.model.SleepRecord
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Cold-exposure panel: header card, optional paged history, and a dialog shown while adding or
 * editing; nowMs and zoneId are lambdas so they are only read when the dialog is composed.
 */
@Composable
internal fun ColdJournalPanel(
    owner: WaterJournalController,
    nowMs: () -> Long,
    zoneId: () -> String,
) {
    var adding by rememberSaveable { mutableStateOf(false) }
    // The record being edited is kept with rememberSaveable through coldRecordSaver, so an open
    // edit dialog keeps its target when the saved state is restored.
    var editing by rememberSaveable(stateSaver = coldRecordSaver) {
        mutableStateOf<ColdExposure?>(null)
    }
    var expanded by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.module_cold_exposure),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(stringResource(R.string.cold_journal_detail))
            TextButton(onClick = { adding = true }, modifier = Modifier.heightIn(min = Z4Size.targetMin)) {
                Text(stringResource(R.string.journal_add))
            }
            // Toggling flips expanded first, so refresh runs only on the transition to open;
            // collapsing just hides the history and does not reload it.
            TextButton(
                onClick = {
                    expanded = !expanded
                    if (expanded) owner.coldHistory.refresh()
                },
                modifier = Modifier.heightIn(min = Z4Size.targetMin),
            ) {
                Text(
                    stringResource(
                        if (expanded) R.string.journal_hide_history
                        else R.string.cold_history,
                    ),
                )
            }
            if (expanded) {
                // mayEdit comes from JournalHistory and is false while a page is loading or the
                // last read failed, which disables each row's edit button.
                JournalHistory(owner.coldHistory) { row, mayEdit ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(row.type, style = MaterialTheme.typography.titleMedium)
                            JournalTimestamp(row.startedAtMs, row.zoneId)
                            // elapsedMs is read as seconds with three decimals, then trailing
                            // zeros are dropped: 12500 becomes 12.500 and then "12.5", and 60000
                            // becomes 6E+1 and toPlainString prints "60" rather than the exponent
                            // form.
                            Text(
                                stringResource(
                                    R.string.cold_elapsed,
                                    BigDecimal.valueOf(row.elapsedMs, 3)
                                        .stripTrailingZeros()
                                        .toPlainString(),
                                ),
                            )
                            // The when covers every ExposureOutcome constant, so a newly added
                            // constant makes this expression fail to compile until it gets a
                            // string.
                            Text(
                                stringResource(
                                    R.string.cold_recorded_outcome,
                                    stringResource(
                                        when (row.outcome) {
                                            ExposureOutcome.LOGGED -> R.string.cold_logged
                                            ExposureOutcome.COMPLETED -> R.string.cold_completed
                                            ExposureOutcome.STOPPED -> R.string.cold_stopped
                                            ExposureOutcome.INTERRUPTED -> R.string.cold_interrupted
                                        },
                                    ),
                                ),
                            )
                            // Temperature is optional, and the line is omitted when it is null;
                            // toPlainString keeps the BigDecimal out of exponent notation.
                            row.temperatureC?.let {
                                Text(
                                    stringResource(
                                        R.string.cold_temperature_value,
                                        it.toPlainString(),
                                    ),
                                )
                            }
                            // Blank notes are skipped; otherwise the notes are cut to three lines
                            // with an ellipsis so a long entry does not stretch the card.
                            if (row.notes.isNotBlank()) {
                                Text(row.notes, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                            TextButton(
                                onClick = { editing = row },
                                modifier = Modifier.heightIn(min = Z4Size.targetMin),
                                enabled = mayEdit,
                            ) {
                                Text(stringResource(R.string.journal_edit))
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog gets editing when a row was chosen, or null when only adding is set; the dismiss
    // callback clears both flags so neither path reopens the dialog on the next recomposition.
    if (adding || editing != null) {
        ColdJournalDialog(owner, editing, nowMs(), zoneId()) {
            adding = false
            editing = null
        }
    }
}

/**
 * Sleep panel, laid out like the cold panel, plus a button that calls the reminders callback
 * directly without changing any panel state.
 */
@Composable
internal fun SleepJournalPanel(
    owner: WaterJournalController,
    nowMs: () -> Long,
    zoneId: () -> String,
    reminders: () -> Unit,
) {
    var adding by rememberSaveable { mutableStateOf(false) }
    // The edited sleep record is saved through sleepRecordSaver, so an open edit dialog survives
    // state restoration.
    var editing by rememberSaveable(stateSaver = sleepRecordSaver) {
        mutableStateOf<SleepRecord?>(null)
    }
    var expanded by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.module_sleep),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(stringResource(R.string.sleep_journal_detail))
            TextButton(onClick = { adding = true }, modifier = Modifier.heightIn(min = Z4Size.targetMin)) {
                Text(stringResource(R.string.journal_add))
            }
            TextButton(onClick = reminders, modifier = Modifier.heightIn(min = Z4Size.targetMin)) {
                Text(stringResource(R.string.sleep_reminders))
            }
            // As in the cold panel, the sleep history is refreshed only when it is being opened.
            TextButton(
                onClick = {
                    expanded = !expanded
                    if (expanded) owner.sleepHistory.refresh()
                },
                modifier = Modifier.heightIn(min = Z4Size.targetMin),
            ) {
                Text(
                    stringResource(
                        if (expanded) R.string.journal_hide_history
                        else R.string.sleep_history,
                    ),
                )
            }
            if (expanded) {
                JournalHistory(owner.sleepHistory) { row, mayEdit ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                stringResource(R.string.sleep_bed_date),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // Bedtime and wake time each carry their own zone ID, so a night that
                            // crosses zones shows each end in the zone where it was recorded.
                            JournalTimestamp(row.bedtimeAtMs, row.bedtimeZoneId)
                            Text(
                                stringResource(R.string.sleep_wake_time),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            JournalTimestamp(row.wakeAtMs, row.wakeZoneId)
                            // The duration is split into hours, remaining minutes and remaining
                            // seconds: 27320 s gives toHours 7, toMinutes 455 % 60 = 35, seconds
                            // 27320 % 60 = 20, that is 7 h 35 min 20 s.
                            Text(
                                stringResource(
                                    R.string.sleep_duration,
                                    row.duration.toHours(),
                                    row.duration.toMinutes() % 60,
                                    row.duration.seconds % 60,
                                ),
                            )
                            row.quality?.let {
                                Text(stringResource(R.string.sleep_quality_value, it))
                            }
                            if (row.notes.isNotBlank()) {
                                Text(row.notes, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                            TextButton(
                                onClick = { editing = row },
                                modifier = Modifier.heightIn(min = Z4Size.targetMin),
                                enabled = mayEdit,
                            ) {
                                Text(stringResource(R.string.journal_edit))
                            }
                        }
                    }
                }
            }
        }
    }
    // editing is null when only adding is set, and the dismiss callback resets both flags.
    if (adding || editing != null) {
        SleepJournalDialog(owner, editing, nowMs(), zoneId()) {
            adding = false
            editing = null
        }
    }
}

/**
 * Formats an epoch-millisecond instant as a short localized date-time in the stored zone, followed
 * by the zone ID and its offset at that instant.
 */
@Composable
internal fun JournalTimestamp(atMs: Long, zoneId: String) {
    val formatter = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(LocalConfiguration.current.locales[0])
    // ZoneId.of throws for an ID it cannot parse, so zoneId must be a valid region or offset ID.
    val instant = Instant.ofEpochMilli(atMs).atZone(ZoneId.of(zoneId))
    Text(
        stringResource(
            R.string.journal_timestamp,
            formatter.format(instant),
            zoneId,
            instant.offset.id.takeIf { it != "Z" } ?: "+00:00",
        ),
    )
}

/**
 * Generic history view for any WaterJournalReader; it draws each record through the caller's
 * lambda and passes whether editing is currently allowed.
 */
@Composable
private fun <T : Any> JournalHistory(
    reader: WaterJournalReader<T>,
    record: @Composable (T, Boolean) -> Unit,
) {
    // collectAsStateWithLifecycle collects the reader's history only while the lifecycle is at
    // least STARTED.
    val state by reader.history.collectAsStateWithLifecycle()
    Text(
        stringResource(R.string.journal_history_help),
        style = MaterialTheme.typography.bodySmall,
    )
    if (state.loading) Text(stringResource(R.string.journal_loading))
    if (state.failed) {
        Notice(
            stringResource(R.string.journal_read_failed),
            error = true,
        )
        // Shown only in the failed state, this button calls retryReadings on the reader.
        TextButton(onClick = reader::retryReadings, modifier = Modifier.heightIn(min = Z4Size.targetMin)) {
            Text(stringResource(R.string.retry))
        }
    }
    // Records that could not be read are not listed, only counted, so this notice is the only sign
    // that they exist.
    if (state.page.unreadable > 0) {
        Notice(
            stringResource(R.string.journal_unreadable, state.page.unreadable),
            error = true,
        )
    }
    // The empty text appears only when nothing is loading, nothing failed, and there are neither
    // records nor unreadable entries; a page made only of unreadable entries shows just the count
    // notice.
    if (
        !state.loading && !state.failed && state.page.records.isEmpty() &&
        state.page.unreadable == 0
    ) {
        Text(stringResource(R.string.journal_empty))
    }
    // Records from the current page stay visible during a reload, but their edit buttons are
    // disabled until loading ends without failure.
    state.page.records.forEach { row -> record(row, !state.loading && !state.failed) }
    Row(verticalAlignment = Alignment.Top) {
        // Newer paging needs hasNewer, and older paging needs a non-null page.older cursor; both
        // are also blocked while loading or after a failure.
        TextButton(
            onClick = reader::newer,
            modifier = Modifier.heightIn(min = Z4Size.targetMin),
            enabled = !state.loading && !state.failed && state.hasNewer,
        ) {
            Text(stringResource(R.string.journal_newer))
        }
        TextButton(
            onClick = reader::older,
            modifier = Modifier.heightIn(min = Z4Size.targetMin),
            enabled = !state.loading && !state.failed && state.page.older != null,
        ) {
            Text(stringResource(R.string.journal_older))
        }
        // Refresh is blocked only while loading, so it stays usable after a failure as a second
        // way to recover.
        TextButton(
            onClick = reader::refresh,
            modifier = Modifier.heightIn(min = Z4Size.targetMin),
            enabled = !state.loading,
        ) {
            Text(stringResource(R.string.journal_refresh))
        }
    }
}
