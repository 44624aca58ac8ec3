/*
 * Renders the routine actions (favourite and duplicate) as text buttons inside a FlowRow, the same
 * set as the card's action row. Favourite then navigates to Route.ROUTINES, duplicate to
 * Route.ROUTINE_EDIT, where the copy opens. RoutineFlowRow wraps it for other files.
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
          navigate(Route.ROUTINE_EDIT)
        }
      }
    ) {
      Text(stringResource(R.string.routine_duplicate))
    }
  }
}

/** The favourite and duplicate actions of [routine], inside the caller's FlowRow. */
@Composable
internal fun FlowRowScope.RoutineFlowRow(
  routines: RoutineViewModel,
  routine: StoredRoutine,
  navigate: (Route) -> Unit,
  copyOf: String,
) {
  with(RoutineFlowRowContent(routines, routine, navigate, copyOf)) { Content() }
}
