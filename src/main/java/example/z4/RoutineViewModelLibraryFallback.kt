/*
 * Catch handler that logs the failure as a warning, then emits default choices marked ready, so
 * consumers stop waiting.
 */
package example.z4

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class RoutineViewModelLibraryFallback {
    suspend operator fun FlowCollector<LibraryChoices>.invoke(e: Throwable) {
        Log.w("Z4Routines", "library unavailable", e)
        emit(LibraryChoices(loaded = true))
    }
}
