/*
 * Copies each emitted history into the view-model, keeping the snapshot and its practices list,
 * then clears any error flag and publishes.
 */
package example.z4

import example.z4.data.PracticeHistory

import kotlinx.coroutines.flow.FlowCollector

internal class HistoryCollector(
    private val model: Z4ViewModel,
) : FlowCollector<PracticeHistory> {
    override suspend fun emit(value: PracticeHistory) {
        model.apply {
            historySnapshot = value
            history = value.practices
            historyError = false
            publish()
        }
    }
}
