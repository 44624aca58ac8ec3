/*
 * Presents an untyped upstream flow as a change signal. Each collection wraps the caller's
 * collector in a new WaterChangesCollector.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits Unit for every upstream change, dropping the value itself.
private class WaterChangesFlow(private val source: Flow<Any?>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(WaterChangesCollector(collector))
    }
}
