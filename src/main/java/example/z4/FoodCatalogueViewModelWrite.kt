/*
 * Runs catalogue writes in the view model's scope and records their outcome in writeFailed.
 */
package example.z4

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Launches a catalogue write and records in the state whether it failed. */
internal fun FoodCatalogueViewModel.write(block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
            update { it.copy(writeFailed = false) }
        } catch (exception: Exception) {
            // Rethrown so a cancelled coroutine stops rather than counting as a failed write.
            if (exception is CancellationException) throw exception
            update { it.copy(writeFailed = true) }
        }
    }
}
