/*
 * Renders the four routine actions (favourite, duplicate, history and archive) as text buttons
 * inside a FlowRow, the same set as the card's action row. Favourite and duplicate call the view
 * model and then navigate to Route.RoutineLibrary; history and archive only flip their flag.
 */
package example.z4

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import example.z4.data.StoredRoutine

private class RoutineFlowRowContent(
  private val routines: RoutineViewModel,
  private val routine: StoredRoutine,
  private val navigate: (Route) -> Unit,
  private val copyOf: String,
) {
  @Composable
  fun FlowRowScope.Content() {
    TextButton(
      onClick = remember(routines, routine, navigate) {
        {
          // The handler is rebuilt whenever routine changes, so the negated flag always comes from
          // the routine this composition received.
          routines.setFavorite(routine, !routine.favorite)
          navigate(Route.RoutineLibrary)
        }
      }
    ) {
      Text(stringResource(R.string.routine_favourite))
    }
    TextButton(
      onClick = remember(routines, routine, copyOf, navigate) {
        {
          routines.duplicateRoutine(routine, copyOf)
          navigate(Route.RoutineLibrary)
        }
      }
    ) {
      Text(stringResource(R.string.routine_duplicate))
    }
    TextButton(onClick = remember(routines, routine) { { routines.setShowHistory(routine, !routine.showHistory) } }) {
      RoutineThirdLabel(routine)
    }
    TextButton(
      onClick = remember(routines, routine) {
        { routines.archiveRoutine(routine, !routine.archived) }
      }
    ) {
      Text(stringResource(R.string.routine_archive))
    }
  }
}
