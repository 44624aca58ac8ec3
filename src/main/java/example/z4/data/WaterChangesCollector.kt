/*
 * Turns each numeric upstream value into a bare Unit signal for the downstream collector.
 */
package example.z4.data

import kotlinx.coroutines.flow.FlowCollector

// Each upstream value is a number; only the fact that it changed is passed on.
internal class WaterChangesCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null or non-numeric value makes this cast throw, so nothing is emitted for it.
        value as Number
        downstream.emit(Unit)
    }
}
