/*
 * Builds the Move practice screen as one lazy list and the card used for library entries. The
 * sections run in this order: routine catalogue, saved-move status and rows, an optional defer
 * button, Move plans, morning stretching, and planned modules for Element.FIRE. Screen data comes
 * from the passed Z4UiState and Z4ViewModel. Routine data comes from an optional RoutineViewModel,
 * and without it both catalogue sections are left out. All navigation leaves through the callback
 * parameters.
 */
package example.z4

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import eu.z4.core.model.Element
import eu.z4.core.model.Pillar
import eu.z4.core.model.Z4Module

import example.z4.data.SavedMoveEntry
import example.z4.data.SavedMoveSetup

/**
 * A library entry card. Enabled entries show a chevron; disabled ones show an outline chip
 * and a border instead.
 */
@Composable
fun LibraryCard(
    title: String,
    detail: String,
    icon: Int,
    tint: Color,
    onTint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Every card colour comes from this palette. A disabled card swaps only its container to
    // ground and keeps ink for content, so its text is not dimmed.
    val palette = LocalZ4Palette.current
    // Passing enabled to Card also blocks clicks. A disabled card loses its elevation and gets a
    // 1dp line border instead.
    Card(
        onClick = onClick,
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
        colors = CardDefaults.cardColors(
            containerColor = palette.surface,
            contentColor = palette.ink,
            disabledContainerColor = palette.ground,
            disabledContentColor = palette.ink,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (enabled) 1.dp else 0.dp),
        border = if (enabled) null else BorderStroke(1.dp, palette.line),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed Z4Size.iconTile square, clipped to the extraSmall shape and filled with
            // tint. The icon inside is drawn in onTint and has no content description.
            Box(
                modifier = Modifier
                    .size(Z4Size.iconTile)
                    .clip(MaterialTheme.shapes.extraSmall)
                    .background(tint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(icon), null, tint = onTint)
            }
            // The weight of 1f gives the text column all leftover width, which pushes the chevron
            // or chip to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (enabled) {
                Icon(painterResource(R.drawable.ic_chevron_right), null, tint = palette.inkMuted)
            } else {
                OutlineChip(stringResource(R.string.practice_open_chip))
            }
        }
    }
}

/** Move's practice screen: the routine catalogue, the saved moves and the Move plans. */
@Composable
internal fun MoveScreen(
    model: Z4ViewModel,
    state: Z4UiState,
    openPractice: (String) -> Unit,
    navigate: (Route) -> Unit,
    openSaved: (SavedMoveSetup) -> Unit,
    routines: RoutineViewModel? = null,
) {
    // This stays null when no RoutineViewModel is passed. Both catalogueActivities calls below
    // check it, so a missing catalogue just drops those sections.
    val catalogue = routines?.state?.collectAsStateWithLifecycle()?.value
    // The lambda is remembered per routines and navigate, so it is rebuilt only when either one
    // changes. It calls openActivity on routines first, which does nothing when routines is null,
    // and then navigates to Route.ACTIVITY.
    val openRoutine = remember(routines, navigate) {
        { id: String ->
            routines?.openActivity(id)
            navigate(Route.ACTIVITY)
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SectionEyebrow(stringResource(R.string.activity_library_heading)) }
        if (catalogue != null) {
            // The cardio catalogue gets a null section title here, while the morning-stretching
            // call below passes a string resource.
            catalogueActivities(this, catalogue, Z4Module.CARDIO_EXERCISE, null, openRoutine)
        }
        item { TextButton(onClick = { navigate(Route.ROUTINES) }) { Text(stringResource(R.string.routine_list_title)) } }

        item { SectionEyebrow(stringResource(R.string.move_nudges_section)) }

        // Status of the saved moves.
        item { SavedMoveStatus(model, state) }

        // The forget button is shown whenever saved moves are available, even if the list is
        // empty. It calls clearSavedMoves on the model.
        if (state.savedMovesAvailable) {
            item { TextButton(onClick = model::clearSavedMoves) { Text(stringResource(R.string.saved_moves_forget)) } }
            // The removed (archived) moves have their own screen, which opens on the newest page.
            item { TextButton(onClick = model::showArchivedMoves) { Text(stringResource(R.string.saved_moves_archive_title)) } }
        }

        // The saved section heading shows only when there is at least one saved move.
        if (state.savedMovesAvailable && state.savedMoves.entries.isNotEmpty()) {
            item { SectionEyebrow(stringResource(R.string.module_section_in_preparation)) }
        }
        // The rows themselves are not gated on savedMovesAvailable. Available entries are keyed by
        // setup.id and Unavailable entries by their own id. LazyColumn requires unique keys, so an
        // id shared across the two kinds would fail.
        items(
            state.savedMoves.entries,
            key = { entry ->
                when (entry) {
                    is SavedMoveEntry.Available -> entry.setup.id
                    is SavedMoveEntry.Unavailable -> entry.id
                }
            },
        ) { entry -> SavedMoveRow(entry, model, state, openSaved) }

        // The defer option appears only after a recording while the session is not yet terminal,
        // and it leads to Route.BREATHE.
        if (state.recorded && !state.session.isTerminal) {
            item {
                TextButton(onClick = { navigate(Route.BREATHE) }) {
                    Text(stringResource(R.string.move_defer))
                }
            }
        }

        // Under this heading, the plans are the model's plans filtered to Pillar.MOVE and keyed by
        // plan id.
        item { SectionEyebrow(stringResource(R.string.move_habits_section)) }

        // The Move plans.
        items(model.plans.filter { it.pillar == Pillar.MOVE }, key = { it.id }) { plan ->
            PlanRow(plan, state, openPractice, model)
        }

        // Morning stretching from the routine catalogue.
        if (catalogue != null) {
            catalogueActivities(
                this,
                catalogue,
                Z4Module.MORNING_STRETCHING,
                R.string.morning_stretching_section,
                openRoutine,
            )
        }

        // Planned modules for Element.FIRE are always appended last, after every other section.
        plannedModules(Element.FIRE)
    }
}
