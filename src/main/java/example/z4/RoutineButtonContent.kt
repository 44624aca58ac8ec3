/*
 * Holds the label of a routine card's Start button.
 */
package example.z4

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import example.z4.data.StoredRoutine

/** The Start label inside the card's button that runs [routine]. */
@Composable
internal fun RoutineButtonContent(routine: StoredRoutine) {
    Text(stringResource(R.string.routine_start))
}
