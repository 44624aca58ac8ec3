/*
 * Renders the routine actions (favourite and duplicate) as text buttons inside a FlowRow, the same
 * set as the card's action row. Both call the view model and then navigate to Route.ROUTINES.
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
          navigate(Route.ROUTINES)
        }
      }
    ) {
      Text(stringResource(R.string.routine_duplicate))
    }
  }
}
