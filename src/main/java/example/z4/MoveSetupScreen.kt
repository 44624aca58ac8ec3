/*
 * Shows a form for repetitions, sets and rest seconds. Once a preview exists, it switches to a
 * read-only view of the resulting session plan, with actions to start it, return to editing or
 * save it under a name. The screen keeps no state of its own: it redraws from Z4UiState and sends
 * every edit and action to the view model. Whether movePreview is null alone decides which half is
 * shown. Three derived flags, terminal, ready and editable, decide which controls are enabled.
 */
package example.z4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import eu.z4.core.model.SessionPlan

import example.z4.data.SavedMoveValidation

@Composable
internal fun MoveSetupScreen(
    model: Z4ViewModel,
    state: Z4UiState,
    open: (SessionPlan) -> Unit,
) {
    val preview = state.movePreview
    val setup = state.moveSetup
    val configuration = setup.configuration
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // True when nothing has been recorded or the session has ended. For example, recorded=true
    // with a session that is not terminal gives false, which disables both starting and editing.
    val terminal = !state.recorded || state.session.isTerminal
    // Starting a plan needs this flag: the state is initialized, no save is running, no save error
    // is pending, and terminal holds.
    val ready = state.initialized && !state.saving && !state.saveError && terminal
    // Narrows ready so that setup edits, adjusting and saving stay locked while a saved-move
    // operation is busy or a name is still pending.
    val editable = ready && !state.savedMoveBusy && state.savedMovePendingName == null
    // Separate list state for the setup form and the preview.
    key(preview != null) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                Text(
                    if (preview == null) stringResource(R.string.move_setup_title)
                    else stringResource(R.string.move_preview_title),
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            item { SavedMoveStatus(model, state) }
            // The error line sits above both the form and the preview, so it stays visible after
            // switching modes.
            if (state.moveSetupError)
                item { ErrorText(stringResource(R.string.error_save)) }
            if (preview == null) {
                item { Text(stringResource(R.string.move_setup_intro)) }
                item {
                    // Each field passes raw text to updateMoveSetup, tagged with its
                    // MoveSetupField. Nothing here parses or checks the number.
                    SetupField(
                        R.string.setup_repetitions,
                        setup.repetitions,
                        R.string.setup_repetitions_help,
                        editable,
                    ) { model.updateMoveSetup(MoveSetupField.REPETITIONS, it) }
                }
                item {
                    SetupField(
                        R.string.setup_sets,
                        setup.sets,
                        R.string.setup_sets_help,
                        editable,
                    ) { model.updateMoveSetup(MoveSetupField.SETS, it) }
                }
                item {
                    SetupField(
                        R.string.setup_rest,
                        setup.restSeconds,
                        R.string.setup_rest_help,
                        editable,
                    ) { model.updateMoveSetup(MoveSetupField.REST, it) }
                }
                // A null configuration means the current field values produced no usable setup.
                // The limits hint appears, and the preview button below stays disabled.
                if (configuration == null) item {
                    Text(stringResource(R.string.move_setup_limits))
                }
                item {
                    // Clears focus and hides the keyboard before requesting the preview, so an
                    // open text edit is closed before the form is replaced.
                    Button(
                        onClick = {
                            focus.clearFocus()
                            keyboard?.hide()
                            model.previewMoveSetup()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable && configuration != null,
                    ) { Text(stringResource(R.string.move_preview)) }
                }
            } else {
                item {
                    Text(preview.title, style = MaterialTheme.typography.titleLarge)
                }
                // The summary arguments are ordered sets, repetitions, rest. This differs from the
                // field order above and must match the placeholders in move_setup_summary.
                if (configuration != null) item {
                    Text(
                        stringResource(
                            R.string.move_setup_summary,
                            configuration.sets,
                            configuration.repetitions,
                            configuration.restSeconds,
                        )
                    )
                }
                item {
                    Text(
                        stringResource(R.string.move_valid),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                item {
                    // Start is gated by ready rather than editable, so a busy saved-move operation
                    // or a pending name does not block opening the previewed SessionPlan.
                    Button(
                        onClick = { open(preview) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = ready,
                    ) { Text(stringResource(R.string.move_start)) }
                    // Leaving the preview calls editMoveSetup, which needs editable, the same as
                    // changing the fields.
                    TextButton(
                        onClick = model::editMoveSetup,
                        enabled = editable,
                    ) { Text(stringResource(R.string.move_adjust)) }
                }
                // Saved-move controls appear only when savedMovesAvailable is true. Both the name
                // field and the save button also need savedMoveRecoveryReady.
                if (state.savedMovesAvailable) item {
                    OutlinedTextField(
                        value = state.savedMoveName,
                        onValueChange = model::editSavedMoveName,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable && state.savedMoveRecoveryReady,
                        label = { Text(stringResource(R.string.saved_move_name)) },
                        supportingText = { Text(stringResource(R.string.saved_move_name_help)) },
                        singleLine = true,
                    )
                    // Save also requires SavedMoveValidation.validName on the current text, so an
                    // editable field holding a rejected name still leaves the button disabled.
                    Button(
                        onClick = {
                            focus.clearFocus()
                            keyboard?.hide()
                            model.saveMovePreview(preview)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable &&
                            state.savedMoveRecoveryReady &&
                            SavedMoveValidation.validName(state.savedMoveName),
                    ) { Text(stringResource(R.string.saved_move_save)) }
                }
                // Rows are keyed by phase.id so each row keeps its identity across updates. The
                // label numbers from one: the second of five phases is formatted with 2 and 5.
                itemsIndexed(
                    preview.phases,
                    key = { _, phase -> phase.id },
                ) { index, phase ->
                    PhaseRow(
                        stringResource(R.string.move_preview_phase, index + 1,
                            preview.phases.size, phase.label),
                        phase.durationMs,
                        phase.id,
                    )
                }
            }
        }
    }
}

/**
 * Renders one numeric setup field. KeyboardType.Number only selects the keyboard. The value stays
 * a String, so any text that gets in is still passed to change unchecked.
 */
@Composable
private fun SetupField(
    label: Int,
    value: String,
    help: Int,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        supportingText = { Text(stringResource(help)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
