/*
 * The ABOUT and SUPPORT screens.
 */
package example.z4

import androidx.compose.runtime.Composable

/** Route.ABOUT. */
@Composable
internal fun AboutScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.ABOUT) { model.navigate(parentOf(Route.ABOUT, state)) }
}

/** Route.SUPPORT. */
@Composable
internal fun SupportScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    PendingScreen(Route.SUPPORT) { model.navigate(parentOf(Route.SUPPORT, state)) }
}
