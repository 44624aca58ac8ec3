/*
 * The MENTALIZATION screen: the recording library, import, the player and the bell timer.
 */
package example.z4

import androidx.compose.runtime.Composable
import example.z4.media.AudioViewModel

/** Route.MENTALIZATION. */
@Composable
internal fun MentalizationScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application, audio: AudioViewModel) {
    PendingScreen(Route.MENTALIZATION) { model.navigate(parentOf(Route.MENTALIZATION, state)) }
}
