/*
 * The catalogue activity screen, the routine list and the routine editor.
 */
package example.z4

import androidx.compose.runtime.Composable

/** Route.ACTIVITY. */
@Composable
internal fun ActivityScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.ACTIVITY) { model.navigate(parentOf(Route.ACTIVITY, state)) }
}

/** Route.ROUTINES. */
@Composable
internal fun RoutinesScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.ROUTINES) { model.navigate(parentOf(Route.ROUTINES, state)) }
}

/** Route.ROUTINE_EDIT. */
@Composable
internal fun RoutineEditScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.ROUTINE_EDIT) { model.navigate(parentOf(Route.ROUTINE_EDIT, state)) }
}
