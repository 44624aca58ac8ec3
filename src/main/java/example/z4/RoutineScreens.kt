/*
 * The catalogue activity screen, the routine list and the routine editor. All three read the
 * application's RoutineViewModel and send every edit and action to it; the view model opens a
 * started activity or routine on BREATHE itself.
 */
package example.z4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.z4.core.model.Param
import eu.z4.core.model.ParamSpec
import example.z4.content.BoundedImage
import example.z4.content.CatalogueState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Route.ACTIVITY: the opened catalogue activity, its parameters with their bounds, and Start. */
@Composable
internal fun ActivityScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    // The same RoutineViewModel from the application backs all three screens here;
    // collectAsStateWithLifecycle collects its state only while the lifecycle is at least STARTED.
    val routines = app.routines
    val rs by routines.state.collectAsStateWithLifecycle()
    val draft = rs.activity
    // The activity is looked up by the draft's activity id in the loaded catalogue, so it stays
    // null both when no draft is open and when rs.activities has not loaded yet.
    val activity = draft?.let { rs.activities?.get(it.activityId) }
    // The language code of the first configured locale, such as "de" for a German first locale, is
    // passed to every text(language) call below.
    val language = LocalConfiguration.current.locales[0].language
    // Back returns to the hub that lists the activity, whichever plan the session holds.
    BackHandler(enabled = activity != null) { activity?.let { model.navigate(hubOf(it.module.element)) } }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        catalogueStatus(rs.catalogue, routines)
        // The catalogue status items are added first, so a loading or failed catalogue is still
        // shown when this early return leaves the list with nothing else.
        if (draft == null || activity == null) return@LazyColumn
        item { Text(activity.title.text(language), style = MaterialTheme.typography.headlineMedium) }
        activity.description?.let { item { Text(it.text(language)) } }
        // Illustration and demonstration are both optional, and listOfNotNull drops the missing
        // ones, so zero, one or two images appear. Each is keyed by its id, so its produced bitmap
        // stays with its item.
        listOfNotNull(activity.illustration, activity.demonstration).forEach { id ->
            item(key = "image-$id") { ActivityImage(routines, id, activity.title.text(language)) }
        }
        // Instruction and safety lines are not keyed, so their position in the list serves as
        // their identity.
        items(activity.instructions) { Text(it.text(language), style = MaterialTheme.typography.bodyMedium) }
        if (activity.safety.isNotEmpty()) {
            item { SectionEyebrow(stringResource(R.string.activity_safety)) }
            items(activity.safety) { Notice(it.text(language)) }
        }
        // Each field shows the draft's raw string for its parameter, or an empty string when none
        // is set. Every keystroke is written back through setActivityValue, so the text lives in
        // the view model's state rather than in the field.
        items(activity.parameters, key = { it.param.name }) { spec ->
            ParamField(spec, draft.values[spec.param].orEmpty()) { routines.setActivityValue(spec.param, it) }
        }
        // Null while a value is blank, not a number or outside its bounds: Start stays disabled.
        val values = routines.activityValues(activity, draft.values)
        // The phase count comes from RoutineViewModel.phaseCount over the parsed values. The
        // invalid message replaces it whenever values is null.
        item {
            if (values == null) {
                ErrorText(stringResource(R.string.activity_values_invalid))
            } else {
                Text(stringResource(R.string.plan_phase_count, RoutineViewModel.phaseCount(activity, values)))
            }
        }
        // A pending message appears above Start until its dismiss action is used.
        rs.message?.let { message -> item { RoutineMessageNotice(message, routines::dismissMessage) } }
        item {
            // Start also waits for state.initialized from the app's UI state. The click passes
            // nothing, because startActivity works from the draft the view model already holds.
            Button(
                onClick = { routines.startActivity() },
                modifier = Modifier.fillMaxWidth(),
                enabled = values != null && state.initialized,
            ) { Text(stringResource(R.string.routine_start)) }
        }
    }
}

/** Route.ROUTINES: the saved routines as cards with edit and remove, New, and the undo of a removal. */
@Composable
internal fun RoutinesScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val routines = app.routines
    // The State object itself is kept, and not just its value, because every RoutineCard receives
    // it as state. rs is the snapshot this composition reads.
    val routineState = routines.state.collectAsStateWithLifecycle()
    val rs = routineState.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(stringResource(R.string.routine_list_title), style = MaterialTheme.typography.headlineMedium) }
        catalogueStatus(rs.catalogue, routines)
        // The message and the Undo button share one item. Undo shows only while rs.removed is
        // non-null.
        rs.message?.let { message ->
            item {
                RoutineMessageNotice(message, routines::dismissMessage)
                if (rs.removed != null) {
                    TextButton(onClick = routines::undoRemove) { Text(stringResource(R.string.routine_undo)) }
                }
            }
        }
        // newRoutine is called before navigating. The edit screen sends the user back to the list
        // whenever rs.draft is null.
        item {
            Button(
                onClick = {
                    routines.newRoutine()
                    model.navigate(Route.ROUTINE_EDIT)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.routine_new)) }
        }
        when {
            // Only the first matching case shows. While loading, the error and empty texts stay
            // hidden, and the empty text needs loading finished with no error. The items below
            // still render whatever rs.routines holds.
            rs.loading -> item { RetainedProgress() }
            rs.routinesError -> item { ErrorText(stringResource(R.string.routine_load_failed)) }
            rs.routines.isEmpty() -> item { Text(stringResource(R.string.routine_empty)) }
        }
        items(rs.routines, key = { it.id }) { routine ->
            // Library steps can run only once the recording library has loaded.
            val needsLibrary = routine.definition?.steps.orEmpty().any { it.isLibraryRecording }
            // canStart needs three things: the app view model allows a new start, rs.ready is
            // non-null, and, for a routine with any library step, rs.library.loaded. For example,
            // a routine with one library step gets false while the library is still loading, even
            // when the other two hold. copyOf is resolved here because stringResource needs
            // composition.
            RoutineCard(
                routine,
                routines,
                canStart = model.canStartNew && rs.ready != null && (!needsLibrary || rs.library.loaded),
                state = routineState,
                navigate = model::navigate,
                copyOf = stringResource(R.string.routine_copy_of, routine.title),
            ) {
                // Edit first hands the routine to the view model, then shows the editor. It is
                // disabled when routine.definition is null, the same case in which needsLibrary
                // treats the routine as having no steps.
                TextButton(
                    onClick = {
                        routines.edit(routine)
                        model.navigate(Route.ROUTINE_EDIT)
                    },
                    enabled = routine.definition != null,
                ) { Text(stringResource(R.string.routine_edit)) }
                // Remove acts at once with no confirmation. Recovery goes through the Undo button
                // in the message item while rs.removed is set.
                TextButton(onClick = { routines.remove(routine) }) { Text(stringResource(R.string.routine_remove)) }
            }
        }
    }
}

/**
 * Route.ROUTINE_EDIT: the open draft's title and steps, the step picker, the preview and Save.
 * Back asks before dropping unsaved changes; once the draft is saved or closed, the list shows.
 */
@Composable
internal fun RoutineEditScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val routines = app.routines
    val rs by routines.state.collectAsStateWithLifecycle()
    val draft = rs.draft
    // Keyed on draft == null, the effect relaunches only when a draft appears or disappears, not
    // on every edit. That covers arriving with no draft as well as a draft cleared by save or
    // close.
    LaunchedEffect(draft == null) { if (draft == null) model.navigate(Route.ROUTINES) }
    // The screen navigates only when closeEditor returns true. Otherwise it stays put, as when
    // unsaved changes bring up the discard question below.
    BackHandler { if (routines.closeEditor()) model.navigate(Route.ROUTINES) }
    // The back handler and effect above are registered before this return, so they stay active.
    // Until the effect navigates, the screen shows nothing.
    if (draft == null) return
    val activities = rs.activities
    val language = LocalConfiguration.current.locales[0].language
    // previewOf runs on every recomposition of this screen. A null preview both replaces the
    // summary with the invalid text and disables Save.
    val preview = routines.previewOf(draft)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(stringResource(R.string.routine_edit_title), style = MaterialTheme.typography.headlineMedium) }
        // Discard calls closeEditor again and navigates only on true. Keep editing leaves the
        // draft open through keepEditing.
        if (rs.confirmDiscard) {
            item {
                Notice(stringResource(R.string.routine_discard_question))
                FlowRow {
                    TextButton(onClick = { if (routines.closeEditor()) model.navigate(Route.ROUTINES) }) {
                        Text(stringResource(R.string.routine_discard))
                    }
                    TextButton(onClick = routines::keepEditing) { Text(stringResource(R.string.routine_keep_editing)) }
                }
            }
        }
        rs.message?.let { message -> item { RoutineMessageNotice(message, routines::dismissMessage) } }
        item {
            // Title edits go straight to the view model through setTitle. The field is disabled
            // while rs.saving is true.
            OutlinedTextField(
                value = draft.title,
                onValueChange = routines::setTitle,
                modifier = Modifier.fillMaxWidth(),
                enabled = !rs.saving,
                label = { Text(stringResource(R.string.routine_title_label)) },
                singleLine = true,
            )
        }
        // Steps are keyed by step.key rather than by position, so a moved or removed step keeps
        // its card state. index serves only to disable moves at the two ends.
        itemsIndexed(draft.steps, key = { _, step -> step.key }) { index, step ->
            val activity = activities?.get(step.activityId)
            Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title falls back from the recording's title, to the localised activity
                    // title, to the raw activityId. The last applies when the catalogue has not
                    // loaded or lacks that id.
                    val recording = step.recording
                    Text(
                        recording?.title ?: activity?.title?.text(language) ?: step.activityId,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A step with a recording skips parameter fields entirely; only a
                    // non-recording step whose activity is found shows them.
                    if (recording != null) {
                        // The missing warning and the newer-recording button are checked
                        // independently, so both can show on one step.
                        if (!rs.library.playable(recording)) {
                            Notice(stringResource(R.string.routine_recording_missing, recording.title))
                        }
                        if (rs.library.newer(recording) != null) {
                            TextButton(onClick = { routines.useNewerRecording(step.key) }) {
                                Text(stringResource(R.string.routine_use_newer))
                            }
                        }
                    } else if (activity != null) {
                        // These are the same fields as on ActivityScreen, but they write to this
                        // step by its key. The invalid notice uses the same activityValues check
                        // that gates Start there.
                        activity.parameters.forEach { spec ->
                            ParamField(spec, step.values[spec.param].orEmpty()) {
                                routines.setStepValue(step.key, spec.param, it)
                            }
                        }
                        if (routines.activityValues(activity, step.values) == null) {
                            ErrorText(stringResource(R.string.routine_step_invalid))
                        }
                    }
                    FlowRow {
                        // moveStep takes -1 for up and 1 for down. With three steps, only indexes
                        // 1 and 2 can move up, and only 0 and 1 can move down.
                        TextButton(onClick = { routines.moveStep(step.key, -1) }, enabled = index > 0) {
                            Text(stringResource(R.string.routine_move_up))
                        }
                        TextButton(
                            onClick = { routines.moveStep(step.key, 1) },
                            enabled = index < draft.steps.lastIndex,
                        ) { Text(stringResource(R.string.routine_move_down)) }
                        TextButton(onClick = { routines.removeStep(step.key) }) {
                            Text(stringResource(R.string.routine_remove_step))
                        }
                    }
                }
            }
        }
        // While draft.picking is set, the picker replaces the Add step button. Opening it is
        // blocked during a save, but closing it is not.
        if (!draft.picking) {
            item {
                TextButton(onClick = { routines.setPicking(true) }, enabled = !rs.saving) {
                    Text(stringResource(R.string.routine_add_step))
                }
            }
        } else {
            item {
                TextButton(onClick = { routines.setPicking(false) }) { Text(stringResource(R.string.routine_pick_close)) }
            }
            item { SectionEyebrow(stringResource(R.string.routine_pick_activities)) }
            // The "pick-" and "pick-recording-" prefixes give an activity and a recording with the
            // same id distinct keys in this list. An unloaded catalogue yields no activity rows.
            items(activities?.activities.orEmpty(), key = { "pick-${it.id}" }) { activity ->
                TextButton(onClick = { routines.addStep(activity.id) }) { Text(activity.title.text(language)) }
            }
            // The recordings section, heading included, is added only when the library's current
            // list has entries.
            if (rs.library.current.isNotEmpty()) {
                item { SectionEyebrow(stringResource(R.string.routine_pick_recordings)) }
                items(rs.library.current, key = { "pick-recording-${it.id}" }) { recording ->
                    TextButton(onClick = { routines.addLibraryStep(recording.id) }) { Text(recording.title) }
                }
            }
        }
        item {
            if (preview == null) {
                Text(stringResource(R.string.routine_preview_invalid))
            } else {
                // Phases without a duration count as 0 ms, so they add to the phase count but not
                // to the minutes. Minutes round up: 90 000 ms gives (90 000 + 59 999) / 60 000 =
                // 2, and 0 ms gives 0.
                val timedMs = preview.phases.sumOf { it.durationMs ?: 0L }
                Text(stringResource(R.string.routine_preview, preview.phases.size, ((timedMs + 59_999) / 60_000).toInt()))
            }
        }
        // Save is also disabled while rs.saving is true, so a second press cannot start another
        // save.
        item {
            // save() returns silently without a definition and a plan, so Save waits for both.
            Button(
                onClick = routines::save,
                modifier = Modifier.fillMaxWidth(),
                enabled = !rs.saving && preview != null,
            ) { Text(stringResource(R.string.routine_save)) }
        }
    }
}

/** The catalogue's loading, failure (with a retry) and imported-package notice, as list items. */
private fun LazyListScope.catalogueStatus(catalogue: CatalogueState, routines: RoutineViewModel) {
    // When the catalogue is Ready without a notice, no item is added at all.
    when (catalogue) {
        CatalogueState.Loading -> item { RetainedProgress() }
        is CatalogueState.Failed -> item {
            // The failure reason is formatted into the message, and Retry asks the view model to
            // reload the catalogue.
            ErrorText(stringResource(R.string.routine_catalogue_failed, catalogue.reason))
            TextButton(onClick = routines::reloadCatalogue) { Text(stringResource(R.string.retry)) }
        }
        is CatalogueState.Ready -> catalogue.notice?.let { notice -> item { Notice(notice) } }
    }
}

/** One numeric field for [spec], labelled with its parameter and showing its bounds. */
@Composable
private fun ParamField(spec: ParamSpec, value: String, change: (String) -> Unit) {
    // The field shows the raw text, so partial or out-of-bounds input stays visible; parsing
    // happens only in activityValues. The label's getValue throws NoSuchElementException for any
    // Param absent from PARAM_LABELS.
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(PARAM_LABELS.getValue(spec.param))) },
        supportingText = { Text(stringResource(R.string.activity_param_bounds, spec.min, spec.max)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** The activity's packaged image [id], read and decoded off the main thread; nothing until then. */
@Composable
private fun ActivityImage(routines: RoutineViewModel, id: String, description: String) {
    // produceState starts at null and is keyed on id, so a new id restarts loading. The read and
    // decode run on Dispatchers.IO, and a null from resource leaves the value null.
    val bitmap by produceState<android.graphics.Bitmap?>(null, id) {
        value = withContext(Dispatchers.IO) { routines.resource(id)?.let { BoundedImage.decode(it) } }
    }
    // Nothing is drawn while the bitmap is null. The activity title serves as the image's content
    // description.
    bitmap?.let { Image(it.asImageBitmap(), description, Modifier.fillMaxWidth()) }
}

/** [message] as a notice with its dismiss action. */
@Composable
private fun RoutineMessageNotice(message: RoutineMessage, dismiss: () -> Unit) {
    Column {
        // Only SAVED and REMOVED show as plain notices; every other message shows as an error.
        Notice(
            stringResource(MESSAGE_TEXTS.getValue(message)),
            error = message != RoutineMessage.SAVED && message != RoutineMessage.REMOVED,
        )
        TextButton(onClick = dismiss) { Text(stringResource(R.string.routine_dismiss)) }
    }
}

/**
 * There is one string for each of the nine messages; getValue in RoutineMessageNotice throws for
 * any message left out.
 */
private val MESSAGE_TEXTS = mapOf(
    RoutineMessage.SAVED to R.string.routine_message_saved,
    RoutineMessage.CONFLICT to R.string.routine_message_conflict,
    RoutineMessage.SAVE_FAILED to R.string.routine_message_save_failed,
    RoutineMessage.BUSY_PRACTICE to R.string.routine_message_busy,
    RoutineMessage.NEEDS_REVIEW to R.string.routine_message_needs_review,
    RoutineMessage.REMOVED to R.string.routine_message_removed,
    RoutineMessage.RESTORE_FAILED to R.string.routine_message_restore_failed,
    RoutineMessage.RECORDING_MISSING to R.string.routine_message_recording_missing,
    RoutineMessage.TOO_MANY to R.string.routine_message_too_many,
)

/**
 * There is one label for each of the eleven parameters; ParamField looks its label up here with
 * getValue.
 */
private val PARAM_LABELS = mapOf(
    Param.DURATION_S to R.string.activity_param_duration_s,
    Param.REPS to R.string.activity_param_reps,
    Param.SETS to R.string.activity_param_sets,
    Param.REST_S to R.string.activity_param_rest_s,
    Param.DISTANCE_M to R.string.activity_param_distance_m,
    Param.INHALE_S to R.string.activity_param_inhale_s,
    Param.HOLD_IN_S to R.string.activity_param_hold_in_s,
    Param.EXHALE_S to R.string.activity_param_exhale_s,
    Param.HOLD_OUT_S to R.string.activity_param_hold_out_s,
    Param.CYCLES to R.string.activity_param_cycles,
    Param.ROUNDS to R.string.activity_param_rounds,
)
