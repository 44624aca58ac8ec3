/*
 * The small composables the screens share: z4-styled buttons, notices, chips, section headings,
 * the element scope, progress and storage-problem items, and the list rows and list sections of
 * the hubs (plans, preview phases, saved moves, catalogue activities and planned modules). All of
 * them draw from the z4 palette and Material 3 theme that Z4Theme provides.
 */
package example.z4

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.z4.core.model.Element
import eu.z4.core.model.SessionPlan
import eu.z4.core.model.Z4Module
import example.z4.data.SavedMoveEntry
import example.z4.data.SavedMoveSetup
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.TextButton as M3TextButton

/** A Material 3 text button with z4's minimum touch height. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    M3TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = Z4Size.targetMin),
        enabled = enabled,
        content = content,
    )
}

/** A filled Material 3 button with z4's control height; [colors] default to the primary pair. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    M3Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Z4Size.controlMd),
        enabled = enabled,
        colors = colors,
        content = content,
    )
}

/** An inline notice on a soft container; [error] switches it to the danger colours. */
@Composable
fun Notice(text: String, error: Boolean = false) {
    val palette = LocalZ4Palette.current
    val zc = LocalZ4Colors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraSmall,
        color = if (error) palette.dangerSoft else zc.warning,
        contentColor = if (error) palette.onDangerSoft else zc.onWarning,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Z4Spacing.space3, vertical = Z4Spacing.space2),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A non-interactive status pill in [container] with [content] text. */
@Composable
fun Chip(
    text: String,
    container: Color = MaterialTheme.colorScheme.surfaceVariant,
    content: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Surface(shape = RoundedCornerShape(Z4Radius.radiusFull), color = container, contentColor = content) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Z4Spacing.space3, vertical = Z4Spacing.space1),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A bordered label chip with no fill. */
@Composable
fun OutlineChip(text: String) {
    val palette = LocalZ4Palette.current
    Surface(
        shape = RoundedCornerShape(Z4Radius.radiusFull),
        color = Color.Transparent,
        contentColor = palette.inkMuted,
        border = BorderStroke(1.dp, palette.lineStrong),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = Z4Spacing.space3, vertical = Z4Spacing.space1),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A section heading inside a list, in the overline style. */
@Composable
fun SectionEyebrow(text: String) {
    Text(
        text.uppercase(LocalConfiguration.current.locales[0]),
        modifier = Modifier.padding(top = Z4Spacing.space2),
        style = MaterialTheme.typography.labelSmall,
        color = LocalZ4Palette.current.inkMuted,
    )
}

/** Provides [element] as [LocalElement] to [content]; null means no element is in scope. */
@Composable
fun InElement(element: Element?, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalElement provides element, content = content)
}

/** Text in the theme's error colour. */
@Composable
fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** A centred progress indicator shown as a list item while a load runs. */
@Composable
fun RetainedProgress() {
    Row(Modifier.fillMaxWidth().padding(Z4Spacing.space4), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
    }
}

/**
 * The storage failure card. A write conflict offers to preserve the conflicting data and reload,
 * disabled while that runs; any other failure offers a retry of the storage.
 */
@Composable
internal fun StorageProblem(model: Z4ViewModel, state: Z4UiState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Column(Modifier.padding(Z4Spacing.space4), verticalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
            if (state.storageConflict) {
                Text(stringResource(R.string.storage_conflict), style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = model::preserveConflictAndReload,
                    enabled = !state.recoveringConflict,
                ) { Text(stringResource(R.string.storage_preserve_reload)) }
            } else {
                Text(stringResource(R.string.storage_problem), style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = model::retryStorage) { Text(stringResource(R.string.retry)) }
            }
        }
    }
}

/**
 * One plan card: start opens the plan, configure opens the move setup from it. Both are enabled
 * only when nothing blocks a new session, the same gating as the saved-move card.
 */
@Composable
internal fun PlanRow(
    plan: SessionPlan,
    state: Z4UiState,
    openPractice: (String) -> Unit,
    model: Z4ViewModel,
) {
    val enabled = state.initialized &&
        !state.saving &&
        !state.saveError &&
        (!state.recorded || state.session.isTerminal)
    InElement(Element.of(plan)) {
        val colors = Element.of(plan)?.tint()
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = LocalZ4Palette.current.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            Column(Modifier.padding(Z4Spacing.space4), verticalArrangement = Arrangement.spacedBy(Z4Spacing.space2)) {
                Text(plan.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.plan_phase_count, plan.phases.size),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(
                    onClick = { openPractice(plan.id) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    colors = if (colors == null) ButtonDefaults.buttonColors() else ButtonDefaults.buttonColors(
                        containerColor = colors.soft,
                        contentColor = colors.onSoft,
                    ),
                ) { Text(stringResource(R.string.move_start)) }
                TextButton(onClick = { model.openMoveSetup(plan.id) }, enabled = enabled) {
                    Text(stringResource(R.string.move_setup_title))
                }
            }
        }
    }
}

/**
 * One phase of a preview: its [text], then its length in seconds, or the user-ended marker when
 * [durationMs] is null. [id] is the phase id, used as the row's test tag.
 */
@Composable
fun PhaseRow(text: String, durationMs: Long?, id: String) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag(id),
        horizontalArrangement = Arrangement.spacedBy(Z4Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(
            if (durationMs != null) stringResource(R.string.history_planned_seconds, durationMs / 1000.0)
            else stringResource(R.string.history_user_ended),
            style = MaterialTheme.typography.bodyMedium,
            color = LocalContentColor.current.copy(alpha = 0.7f),
        )
    }
}

/**
 * One saved-move row: an available setup as a managed card, an unreadable one as the unavailable
 * text with a retry of the saved-move list.
 */
@Composable
internal fun SavedMoveRow(
    entry: SavedMoveEntry,
    model: Z4ViewModel,
    state: Z4UiState,
    openSaved: (SavedMoveSetup) -> Unit,
) {
    when (entry) {
        is SavedMoveEntry.Available -> SavedMoveCard(model, state, entry.setup, openSaved, manage = true)
        is SavedMoveEntry.Unavailable -> Column {
            Text(stringResource(R.string.saved_moves_unavailable), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = model::retrySavedMoves) { Text(stringResource(R.string.retry)) }
        }
    }
}

/**
 * Adds to [scope] an optional [title] heading and one library card per catalogue activity of
 * [module]; a card calls [open] with the activity id. Adds nothing while the catalogue is not
 * loaded.
 */
internal fun catalogueActivities(
    scope: LazyListScope,
    catalogue: RoutineUiState,
    module: Z4Module,
    @StringRes title: Int?,
    open: (String) -> Unit,
) {
    val activities = catalogue.activities?.inModule(module) ?: return
    if (title != null) scope.item { SectionEyebrow(stringResource(title)) }
    scope.items(activities, key = { it.id }) { activity ->
        val language = LocalConfiguration.current.locales[0].language
        val colors = module.element.tint()
        LibraryCard(
            title = activity.title.text(language),
            detail = activity.description?.text(language) ?: "",
            icon = module.element.icon,
            tint = colors.fill,
            onTint = colors.onFill,
            enabled = true,
            onClick = { open(activity.id) },
        )
    }
}

/** The modules that have no practice in the app yet, with their titles. */
private val PLANNED_MODULES: Map<Z4Module, Int> = mapOf(
    Z4Module.FIRE_BREATHING to R.string.module_fire_breathing,
    Z4Module.POSES to R.string.module_poses,
    Z4Module.FASTING to R.string.module_fasting,
)

/**
 * Appends the modules of [element] that are still in preparation, under their section heading,
 * as disabled library cards. Adds nothing when the element has none.
 */
fun LazyListScope.plannedModules(element: Element) {
    val planned = element.modules.filter { it in PLANNED_MODULES }
    if (planned.isEmpty()) return
    item { SectionEyebrow(stringResource(R.string.module_section_in_preparation)) }
    items(planned, key = { "planned-${it.id}" }) { module ->
        val colors = element.tint()
        LibraryCard(
            title = stringResource(PLANNED_MODULES.getValue(module)),
            detail = stringResource(element.title),
            icon = element.icon,
            tint = colors.soft,
            onTint = colors.onSoft,
            enabled = false,
            onClick = {},
        )
    }
}
