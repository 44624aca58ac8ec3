/*
 * Renders the history tab as one lazy column: a local-storage note, then loading, storage and
 * read-error notices with a retry button, then either one saved practice in detail or a combined
 * timeline. HistoryScreen picks the mode from state. A detailId that matches an entry's displayKey
 * gives the detail view, a detailId with no match gives an unavailable notice, and no detailId
 * gives the timeline. The timeline merges practice entries from the history snapshot with listen
 * rows collected from the optional Mentalization view model. PracticeHeading and ListenCard format
 * start times with the current locale and turn stored outcomes into status chips.
 */
package example.z4.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.z4.core.model.Element
import eu.z4.core.model.ListenOutcome
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.SessionStatus
import example.z4.Chip
import example.z4.InElement
import example.z4.LocalZ4Colors
import example.z4.LocalZ4Palette
import example.z4.R
import example.z4.StorageProblem
import example.z4.TextButton
import example.z4.Z4Size
import example.z4.Z4UiState
import example.z4.Z4ViewModel
import example.z4.icon
import example.z4.of
import example.z4.tint
import example.z4.title
import example.z4.data.PracticeHistoryEntry
import example.z4.data.SavedPractice
import example.z4.mentalization.ListenEntity
import example.z4.mentalization.MentalizationViewModel
import example.z4.mentalization.clock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Reads only state and the collected listen flow, so it recomposes whenever either changes; the
 * close-details button closes the detail through CloseHistoryDetail, and the other buttons it
 * builds here call model::retryHistory.
 */
@Composable
internal fun HistoryScreen(model: Z4ViewModel, state: Z4UiState, mentalization: MentalizationViewModel? = null) {
    // Listen rows are shown only when a Mentalization view model is supplied.
    val allListens = mentalization?.listens?.collectAsState()?.value ?: emptyList()
    // Finds the opened record in state.history by displayKey; it is null both when no detail is
    // requested and when the key has no entry, and the when below tells these apart by detailId.
    val selected = state.history.firstOrNull { it.displayKey == state.detailId }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Text(stringResource(R.string.history_local_note), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (!state.initialized) item { Text(stringResource(R.string.history_loading), style = MaterialTheme.typography.bodyLarge) }
        // The storage problem card waits until initialization has finished, so it never appears
        // beside the loading text.
        if (state.saveError && state.initialized) item { StorageProblem(model, state) }
        if (state.historyError) item { Text(stringResource(R.string.history_cannot_read), style = MaterialTheme.typography.bodyLarge) }
        if (state.historySnapshot.hasUnavailable) {
            item {
                Text(
                    stringResource(R.string.history_unavailable),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // One retry button serves both a failed read and a snapshot with unavailable entries, and
        // it appears at most once even when both hold.
        if (state.historyError || state.historySnapshot.hasUnavailable) item { TextButton(onClick = model::retryHistory) { Text(stringResource(R.string.history_retry)) } }
        when {
            selected != null -> {
                item { TextButton(onClick = CloseHistoryDetail(model)) { Text(stringResource(R.string.history_close_details)) } }
                item { InElement(Element.of(selected.checkpoint.plan)) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { PracticeHeading(selected) } } }
                item { Text(stringResource(R.string.history_plan_revision, selected.checkpoint.plan.revision)) }
                // Phase rows are keyed by phase id, so ids must be unique within a plan or
                // LazyColumn throws on the duplicate key.
                items(selected.checkpoint.plan.phases, key = { it.id }) { phase -> PhaseItem(phase, selected) }
            }
            state.detailId != null -> { item { TextButton(onClick = model::retryHistory) { Text(stringResource(R.string.history_record_unavailable)) } }; item { Text(stringResource(R.string.history_record_unavailable_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            else -> {
                item { Text(stringResource(R.string.history_sessions), style = MaterialTheme.typography.titleMedium) }
                // The empty message needs both sources empty and no read error, so a failed read
                // shows only the error text above rather than an empty history.
                if (state.historySnapshot.entries.isEmpty() && allListens.isEmpty() && !state.historyError) { item { Text(stringResource(R.string.history_empty), style = MaterialTheme.typography.bodyLarge) } }
                // One chronological list of timeline rows: practice sessions and
                // listen sessions sorted together by their start time, newest first.
                val timeline = (state.historySnapshot.entries.map { it.sortAtMs to it } +
                    allListens.map { it.startedAtMs to it })
                    .sortedByDescending { it.first }
                    .map { it.second }
                // Practice entries sort by sortAtMs and listens by startedAtMs in one descending
                // pass, so a listen at 2000 ms comes before a practice at 1000 ms. The "listen-"
                // prefix keeps listen keys apart from practice displayKeys, and the cast assumes
                // every non-practice item is a ListenEntity.
                items(timeline, key = { if (it is PracticeHistoryEntry) it.displayKey else "listen-${(it as ListenEntity).id}" }) { entry -> RowItem(entry, model) }
            }
        }
    }
}

// A Mentalization listen row: icon, title, time, outcome and listened/planned lines.
@Composable
private fun ListenCard(listen: ListenEntity) {
    // Dates are formatted for the first locale of the current configuration.
    val locale = androidx.compose.ui.platform.LocalConfiguration.current.locales[0]
    val z4 = LocalZ4Palette.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = z4.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            val t = Element.AIR.tint()
            Box(Modifier.size(Z4Size.iconTile).clip(MaterialTheme.shapes.extraSmall).background(t.fill), contentAlignment = Alignment.Center) {
                Icon(painterResource(Element.AIR.icon), contentDescription = null, tint = t.onFill)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(listen.title, style = MaterialTheme.typography.titleMedium)
                // Listen times use the device's current zone, while practice headings use the zone
                // saved with the practice.
                val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale)
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(listen.startedAtMs))
                Text(stringResource(R.string.history_element_time, stringResource(R.string.mentalization), time),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val zc = LocalZ4Colors.current
                // A null outcome means none was recorded yet and shows the playing chip; only
                // completed and interrupted get colored chips, and stopped uses the default
                // colors.
                when (listen.listenOutcome) {
                    null -> Chip(stringResource(R.string.audio_playing))
                    ListenOutcome.COMPLETED -> Chip(stringResource(R.string.status_completed), MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
                    ListenOutcome.INTERRUPTED -> Chip(stringResource(R.string.mentalization_interrupted), zc.warning, zc.onWarning)
                    ListenOutcome.STOPPED -> Chip(stringResource(R.string.status_stopped))
                }
                // Shows the listened duration against the planned one, both passed through clock.
                Text(stringResource(R.string.mentalization_listened_of, clock(listen.listenedMs), clock(listen.plannedMs)))
            }
        }
    }
}

@Composable
internal fun PracticeHeading(practice: SavedPractice) {
    val locale = androidx.compose.ui.platform.LocalConfiguration.current.locales[0]
    Text(practice.checkpoint.plan.title, style = MaterialTheme.typography.titleMedium)
    // The start time is rendered in the zone stored with the practice, so it reads the same after
    // the device changes zones.
    val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale)
        .withZone(ZoneId.of(practice.zoneId)).format(Instant.ofEpochMilli(practice.startedAtMs))
    // A single pillar routine takes its own element; otherwise each distinct
    // element of the plan's phase modules is listed in order.
    val plan = practice.checkpoint.plan
    // A plan with a pillar must resolve through Element.of, or the !! throws. Without a pillar,
    // phases whose module has no element are dropped and repeats are removed in first-seen order,
    // so elements A, none, B, A yield the titles A + B.
    val elements = plan.pillar?.let { listOf(Element.of(plan)!!) }
        ?: plan.phases.mapNotNull { it.module?.element }.distinct()
    val practiced = elements.map { stringResource(it.title) }.joinToString(" + ")
    Text(stringResource(R.string.history_element_time, practiced, time), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // A recovery copy id takes precedence over the session status. A completed session with any
    // skipped phase reads as finished with skips, and any status other than completed or stopped
    // counts as incomplete.
    val outcome = if (practice.recoveryCopyId != null) R.string.history_recovery_copy else when (practice.checkpoint.status) {
        SessionStatus.COMPLETED -> if (practice.checkpoint.completedPhases.any { it.outcome == PhaseOutcome.SKIPPED }) R.string.finished_with_skips else R.string.status_completed
        SessionStatus.STOPPED -> R.string.status_stopped
        else -> R.string.history_incomplete
    }
    val z = LocalZ4Colors.current
    // Plain completion gets the primary container colors and incomplete gets the warning colors;
    // stopped, finished with skips and recovery copy fall through to the default chip.
    when (outcome) {
        R.string.status_completed -> Chip(stringResource(outcome), MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
        R.string.history_incomplete -> Chip(stringResource(outcome), z.warning, z.onWarning)
        else -> Chip(stringResource(outcome))
    }
    // Observed milliseconds become fractional seconds, so 90500 gives 90.5.
    val observed = practice.observedMs / 1000.0
    // Only phases completed outright are counted, so three completed phases and one skipped phase
    // give 3.
    val counted = practice.checkpoint.completedPhases.count { it.outcome == PhaseOutcome.COMPLETED }
    Text(stringResource(R.string.history_observed, observed, counted))
}

/**
 * One timeline row: an available practice as a card that opens its detail, an unreadable one as a
 * placeholder (marked when it is a recovery copy), and a listen as its listen card.
 */
@Composable
private fun RowItem(entry: Any, model: Z4ViewModel) {
    val z4 = LocalZ4Palette.current
    when (entry) {
        is PracticeHistoryEntry.Available -> Card(
            onClick = HistoryEntryClick(model, entry),
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = z4.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) { HistoryEntryCard(entry) }
        is PracticeHistoryEntry.Unavailable -> Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = z4.surface),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.history_record_unavailable), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.history_record_unavailable_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (entry.recoveryCopy) Chip(stringResource(R.string.history_recovery_copy))
            }
        }
        is ListenEntity -> ListenCard(entry)
    }
}

/** One phase of the opened practice: its planned figures beside its record and interruptions. */
@Composable
private fun PhaseItem(phase: PhaseSpec, selected: SavedPractice) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
    ) {
        HistoryPhaseContent(
            phase,
            phase.durationMs,
            selected.checkpoint,
            record = selected.checkpoint.completedPhases.firstOrNull { it.phaseId == phase.id },
            interrupted = selected.checkpoint.interruptedAttempts.filter { it.phaseId == phase.id },
        )
    }
}
