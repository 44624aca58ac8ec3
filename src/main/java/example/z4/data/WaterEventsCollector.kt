/*
 * Lets a collector of event lists receive WaterRows by forwarding only each value's events.
 */
package example.z4.data

import eu.z4.core.model.WaterEvent
import kotlinx.coroutines.flow.FlowCollector

internal class WaterEventsCollector(
    private val downstream: FlowCollector<List<WaterEvent>>,
) : FlowCollector<WaterRows> {
    override suspend fun emit(value: WaterRows) = downstream.emit(value.events)
}
