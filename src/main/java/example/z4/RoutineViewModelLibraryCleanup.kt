/*
 * Runs the recording library's cleanup as a suspending step whose outcome runCatching captures and
 * then drops.
 */
package example.z4

import example.z4.mentalization.RecordingLibrary
import kotlinx.coroutines.CoroutineScope

internal class RoutineViewModelLibraryCleanup(private val library: RecordingLibrary) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Failures are ignored.
        runCatching { library.cleanUp() }
    }
}
