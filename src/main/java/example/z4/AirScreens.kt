/*
 * The AIR hub and the BREATHE screen, where a practice session runs.
 */
package example.z4

import androidx.compose.runtime.Composable

/** Route.AIR. */
@Composable
internal fun AirScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.AIR) { model.navigate(parentOf(Route.AIR, state)) }
}

/** Route.BREATHE. */
@Composable
internal fun BreatheScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.BREATHE) { model.navigate(parentOf(Route.BREATHE, state)) }
}
