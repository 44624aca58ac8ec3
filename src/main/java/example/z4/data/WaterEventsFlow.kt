/*
 * Presents an upstream flow of WaterRows as a flow of event lists. Every collection runs the
 * upstream through a new WaterEventsCollector wrapped around the caller's collector.
 */
package example.z4.data

import eu.z4.core.model.WaterEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each WaterRows snapshot of the upstream to its list of events.
private class WaterEventsFlow(private val source: Flow<WaterRows>) : Flow<List<WaterEvent>> {
    override suspend fun collect(collector: FlowCollector<List<WaterEvent>>) {
        source.collect(WaterEventsCollector(collector))
    }
}
