/*
 * Renders one stored routine as a card with its title, a summary of step count and activity
 * titles, status notices, a start button and a row of actions. Content reads the routine's
 * definition first. If the definition is missing, the card shows only the title and an unreadable
 * message. Every action goes to RoutineViewModel; favourite then navigates to Route.ROUTINES and
 * duplicate to Route.ROUTINE_EDIT, where the copy opens. RoutineCard wraps it for other files.
 */
package example.z4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import example.z4.data.StoredRoutine

private class RoutineCardContent(
  private val routine: StoredRoutine,
  private val routines: RoutineViewModel,
  private val canStart: Boolean,
  private val state: State<RoutineUiState>,
  private val navigate: (Route) -> Unit,
  private val copyOf: String,
) {
  @Composable
  fun ColumnScope.Content() {
    Column(
      Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(routine.title, style = MaterialTheme.typography.titleMedium)
      val definition = routine.definition
      if (definition == null) {
        Text(stringResource(R.string.routine_unreadable))
        // Column's lambda is inlined, so this return leaves Content itself and no summary, notices
        // or buttons are drawn.
        return
      }
      // Titles come from definition.elements applied to the UI state's activities. While
      // activities is null the list is empty and titles is an empty string; element titles A and B
      // give "A + B".
      val titles =
        (state.value.activities?.let(definition::elements) ?: emptyList())
          .map { element ->
            stringResource(element.title)
          }.joinToString(" + ")
      Text(
        stringResource(R.string.routine_meta, definition.steps.size, titles),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
      )
      if (routine.favorite) OutlineChip(stringResource(R.string.routine_favourite))
      // Problems and missing are computed once and used both for the notices and for the start
      // button's enabled flag, which also needs canStart.
      val problems = routines.problems(definition)
      if (problems.isNotEmpty()) Notice(stringResource(R.string.routine_needs_review, problems.size))
      val missing = routines.missingRecordings(definition)
      if (missing.isNotEmpty()) {
        Notice(stringResource(R.string.routine_recording_missing, missing.joinToString { it.title }))
      }
      // The remember keys rebuild the handler when the routine value changes.
      Button(
        onClick =
          remember(routines, routine) {
            {
              routines.run(routine)
            }
          },
        modifier =
          Modifier
            .fillMaxWidth()
            .heightIn(min = Z4Size.targetMin),
        enabled = canStart && problems.isEmpty() && missing.isEmpty(),
      ) {
        RoutineButtonContent(routine)
      }
      FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(
          onClick = remember(routines, routine, navigate) {
            {
              // Each toggle sends the negation of the flag on the routine captured when the
              // handler was remembered.
              routines.setFavorite(routine, !routine.favorite)
              navigate(Route.ROUTINES)
            }
          }
        ) {
          Text(stringResource(R.string.routine_favourite))
        }
        TextButton(
          onClick = remember(routines, routine, copyOf, navigate) {
            {
              routines.duplicate(routine, copyOf)
              navigate(Route.ROUTINE_EDIT)
            }
          }
        ) {
          Text(stringResource(R.string.routine_duplicate))
        }
      }
    }
  }
}

/**
 * One stored routine as a card: [RoutineCardContent], then the screen's own [actions] in a row
 * below it (they are drawn for an unreadable routine too).
 */
@Composable
internal fun RoutineCard(
  routine: StoredRoutine,
  routines: RoutineViewModel,
  canStart: Boolean,
  state: State<RoutineUiState>,
  navigate: (Route) -> Unit,
  copyOf: String,
  actions: @Composable RowScope.() -> Unit = {},
) {
  Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
    with(RoutineCardContent(routine, routines, canStart, state, navigate, copyOf)) { Content() }
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      actions()
    }
  }
}
