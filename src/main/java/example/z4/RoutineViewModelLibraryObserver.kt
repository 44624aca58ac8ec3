/*
 * Watches the recording DAO's two flows and keeps the view model's library choices in step with
 * them, deriving hashes by the same retained-audio filter and pair key as the combiner.
 */
package example.z4

import android.util.Log
import example.z4.mentalization.RecordingDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine

internal class RoutineViewModelLibraryObserver(
    private val dao: RecordingDao,
    private val viewModel: RoutineViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Re-derive the choices on every emission; on a read failure fall back
        // to default choices instead of failing.
        combine(dao.observeAll(), dao.observeRevisions()) { current, revisions ->
            val retained = revisions.filter { it.audioRetained }
            // combine waits until both flows have emitted once, then recomputes from the latest
            // value of each whenever either one emits.
            LibraryChoices(
                current = current ,
                playable = retained.associate { (it.id to it.revision) to it.sha256 } ,
                loaded = true )
        }.catch { e ->
            Log.w("Z4Routines", "library unavailable", e)
            // catch only sees upstream errors, and after this fallback emission the flow
            // completes, so later DAO changes no longer reach the state.
            emit(LibraryChoices(loaded = true))
        }.collect { choices ->
            viewModel.update { it.copy(library = choices) }
        }
    }
}
