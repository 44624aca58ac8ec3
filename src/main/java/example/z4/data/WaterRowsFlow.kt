/*
 * Turns each list emitted by the upstream flow into WaterRows through the store, one output per
 * upstream list.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WaterRowsFlow(
    private val upstream: Flow<List<WaterEntity>>,
    private val store: RoomFoodStore,
) : Flow<WaterRows> {
    override suspend fun collect(collector: FlowCollector<WaterRows>) =
        upstream.collect(WaterRowsCollector(collector, store))
}
