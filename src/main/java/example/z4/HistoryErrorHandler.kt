/*
 * Flags a history load failure on the view-model and publishes it, ignoring the collector and
 * exception.
 */
package example.z4

import example.z4.data.PracticeHistory

import kotlinx.coroutines.flow.FlowCollector

internal class HistoryErrorHandler(
    private val model: Z4ViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<PracticeHistory>, e: Throwable) {
        model.historyError = true
        model.publish()
    }
}
