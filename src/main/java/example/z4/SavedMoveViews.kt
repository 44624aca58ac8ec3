/*
 * Draws the saved-move UI from one Z4UiState snapshot: a status block with save, recovery and load
 * messages, a card for one saved setup, and an archive screen that lists archived entries page by
 * page. None of these composables keeps local state. Every button passes its action back to
 * Z4ViewModel through a method reference or lambda, so what is shown changes only when the caller
 * passes a new state. The archive screen reuses the status block and draws cards with manage set
 * to false, so archived setups can be opened but not favorited or removed.
 */
package example.z4

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eu.z4.core.model.Element
import example.z4.data.SavedMoveEntry
import example.z4.data.SavedMoveSetup

/**
 * Stacks independent status messages, each gated by its own flag, so several can show at the same
 * time. It also owns the confirmation dialog for preserving a pending move.
 */
@Composable
internal fun SavedMoveStatus(
    model: Z4ViewModel,
    state: Z4UiState,
) {
    // The dialog shows while confirmPreservePendingMove is true. Tapping outside and pressing
    // cancel both call cancelPreservePendingMove, and only the confirm button calls
    // preservePendingMove.
    if (state.confirmPreservePendingMove) {
        AlertDialog(
            onDismissRequest = model::cancelPreservePendingMove,
            title = { Text(stringResource(R.string.preserve_pending_title)) },
            text = { Text(stringResource(R.string.preserve_pending_message)) },
            confirmButton = {
                TextButton(
                    onClick = model::preservePendingMove,
                ) { Text(stringResource(R.string.preserve_pending_action)) }
            },
            dismissButton = {
                TextButton(
                    onClick = model::cancelPreservePendingMove,
                ) { Text(stringResource(R.string.cancel_save)) }
            },
        )
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (state.pendingMovePreserved) {
            Text(
                text = stringResource(R.string.pending_preserved),
            )
        }
        // This button calls askToPreservePendingMove, which opens the confirmation step instead of
        // preserving at once. It is disabled while savedMoveBusy is set, so it cannot start during
        // another saved-move operation.
        if (state.unreadablePendingMove) {
            TextButton(
                onClick = model::askToPreservePendingMove,
                enabled = !state.savedMoveBusy,
            ) {
                Text(
                    text = stringResource(R.string.preserve_pending_action),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // Shows only when saved moves exist but recovery is not ready. The error flag picks the
        // error text over the loading text, and a retry button is added only in the error case.
        if (state.savedMovesAvailable && !state.savedMoveRecoveryReady) {
            Text(
                text = stringResource(
                    if (state.savedMoveRecoveryError) R.string.saved_moves_recovery_error
                    else R.string.saved_moves_recovery_loading,
                ),
            )
            if (state.savedMoveRecoveryError) {
                TextButton(
                    onClick = model::recoverSavedMoveSave,
                ) { Text(stringResource(R.string.retry)) }
            }
        }
        if (state.savedMovesLoading) {
            Text(
                text = stringResource(R.string.saved_moves_loading),
            )
        }
        // A partial list shows the same unavailable text and retry button as a failed load, so the
        // user can reload even when some entries arrived. This retry is not gated on
        // savedMoveBusy.
        if (state.savedMovesError || state.savedMoves.partial) {
            Text(
                text = stringResource(R.string.saved_moves_unavailable),
            )
            TextButton(onClick = model::retrySavedMoves) {
                Text(stringResource(R.string.retry))
            }
        }
        if (state.savedMoveOperationError) {
            Text(
                text = stringResource(R.string.saved_moves_action_failed),
            )
        }
        // A non-null savedMovePendingName means a save is still outstanding; the name fills the
        // message's format argument. Retry and cancel are both disabled while savedMoveBusy is
        // set.
        state.savedMovePendingName?.let { name ->
            Text(
                text = stringResource(R.string.saved_moves_save_pending, name),
            )
            TextButton(
                onClick = model::retrySavedMoveSave,
                enabled = !state.savedMoveBusy,
            ) { Text(stringResource(R.string.retry)) }
            TextButton(
                onClick = model::dismissSavedMoveSave,
                enabled = !state.savedMoveBusy,
            ) { Text(stringResource(R.string.cancel_save)) }
        }
        state.savedMoveConfirmedName?.let { name ->
            Text(
                text = stringResource(R.string.saved_moves_saved, name),
            )
        }
        // The undo button shows whenever savedMoveUndo is set, and its label names the removed
        // setup.
        state.savedMoveUndo?.let { removal ->
            TextButton(
                onClick = model::undoSavedMoveRemoval,
                enabled = !state.savedMoveBusy,
            ) { Text(stringResource(R.string.saved_moves_undo, removal.name)) }
        }
    }
}

/**
 * The open button is enabled only when every flag allows it. For example, with state initialized,
 * nothing saving, no errors, not busy and recorded true, it stays disabled until
 * session.isTerminal is true. If recorded is false, the session is not checked at all.
 */
@Composable
internal fun SavedMoveCard(
    model: Z4ViewModel,
    state: Z4UiState,
    setup: SavedMoveSetup,
    open: (SavedMoveSetup) -> Unit,
    manage: Boolean,
) {
    val enabled = state.initialized &&
        !state.saving &&
        !state.saveError &&
        !state.savedMovesError &&
        !state.savedMoveBusy &&
        (!state.recorded || state.session.isTerminal)
    // Every card uses the FIRE element and its tint, whatever setup it shows.
    InElement(Element.FIRE) {
        val fire = tint(Element.FIRE)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The icon tile is decorative (contentDescription is null), so accessibility
                    // services read only the setup name.
                    Box(
                        modifier = Modifier
                            .size(Z4Size.iconTile)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(fire.fill),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_fire),
                            contentDescription = null,
                            tint = fire.onFill,
                        )
                    }
                    // weight(1f) gives the name all the row width left after the fixed-size tile.
                    Text(
                        text = setup.name,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The caller supplies open, so the same card can open either a saved or an
                // archived setup. The whole setup object is passed to it.
                Button(
                    onClick = { open(setup) },
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = fire.soft,
                        contentColor = fire.onSoft,
                    ),
                ) { Text(stringResource(R.string.saved_moves_open, setup.name)) }
                // The favorite toggle sends the opposite of the current flag: a setup with
                // favorite true sends false. Both manage buttons check only savedMoveBusy, not the
                // wider enabled condition used by the open button.
                if (manage) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        TextButton(
                            onClick = { model.favoriteSavedMove(setup, !setup.favorite) },
                            enabled = !state.savedMoveBusy,
                        ) {
                            Text(
                                stringResource(
                                    if (setup.favorite) R.string.saved_moves_unfavorite
                                    else R.string.saved_moves_favorite,
                                ),
                            )
                        }
                        TextButton(
                            onClick = { model.removeSavedMove(setup) },
                            enabled = !state.savedMoveBusy,
                        ) { Text(stringResource(R.string.saved_moves_remove)) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ArchivedMoveScreen(model: Z4ViewModel, state: Z4UiState) {
    // entries is read from state on each composition, and both the empty check and the item list
    // below use it.
    val entries = state.archivedMoves.moves.entries
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                stringResource(R.string.saved_moves_archive_title),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        item { Text(stringResource(R.string.saved_moves_archive_description)) }
        item {
            TextButton(onClick = { model.navigate(Route.FIRE) }) {
                Text(stringResource(R.string.back))
            }
        }
        // The status block is placed as a list item, so its messages and preserve dialog also
        // appear on the archive screen.
        item { SavedMoveStatus(model, state) }
        // Refresh is disabled while archivedMovesLoading is set, so a second load cannot start
        // on top of one that is running.
        item {
            TextButton(
                onClick = model::refreshArchivedMoves,
                enabled = !state.archivedMovesLoading,
            ) { Text(stringResource(R.string.saved_moves_archive_refresh)) }
        }
        // A progress indicator is added as its own item only while a load is running.
        if (state.archivedMovesLoading) item { RetainedProgress() }
        // A failed or partial page puts the unavailable message and its retry button in one
        // item, so they scroll together.
        if (state.archivedMovesError || state.archivedMoves.moves.partial) {
            item {
                Text(
                    stringResource(R.string.saved_moves_unavailable),
                )
                TextButton(
                    onClick = model::refreshArchivedMoves,
                    enabled = !state.archivedMovesLoading,
                ) { Text(stringResource(R.string.retry)) }
            }
        }
        // The empty message needs loading and error both false, so an empty list during a load
        // or after a failure is not shown as an empty archive.
        if (!state.archivedMovesLoading && !state.archivedMovesError && entries.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.saved_moves_archive_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Each row is keyed by setup.id or by the unavailable entry's id, so rows keep their
        // state when the list changes. LazyColumn keys must be unique across all items.
        items(
            entries,
            key = { entry -> when (entry) {
                is SavedMoveEntry.Available -> entry.setup.id
                is SavedMoveEntry.Unavailable -> entry.id
            } },
        ) { entry ->
            when (entry) {
                is SavedMoveEntry.Available -> {
                    // manage is false, so archived cards have no favorite or remove actions,
                    // and opening restores the setup through restoreSavedMove.
                    SavedMoveCard(
                        model = model,
                        state = state,
                        setup = entry.setup,
                        open = model::restoreSavedMove,
                        manage = false,
                    )
                }
                is SavedMoveEntry.Unavailable -> {
                    // An unreadable entry shows a placeholder row, and its retry refreshes the
                    // whole archive, not just that one entry.
                    Text(
                        stringResource(R.string.saved_moves_unavailable),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(
                        onClick = model::refreshArchivedMoves,
                        enabled = !state.archivedMovesLoading,
                    ) { Text(stringResource(R.string.retry)) }
                }
            }
        }
        // Load more shows only when a next page exists. It is disabled during loading and
        // after an error, so a failed page must be refreshed before paging can continue.
        if (state.archivedMoves.next != null) {
            item {
                TextButton(
                    onClick = model::olderArchivedMoves,
                    enabled = !state.archivedMovesLoading && !state.archivedMovesError,
                ) { Text(stringResource(R.string.saved_moves_load_more)) }
            }
        }
    }
}
