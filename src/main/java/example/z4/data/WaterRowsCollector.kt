/*
 * Converts each incoming entity list with readWater and emits the result downstream before taking
 * the next list.
 */
package example.z4.data

import kotlinx.coroutines.flow.FlowCollector

class WaterRowsCollector(
    private val collector: FlowCollector<WaterRows>,
    private val store: RoomFoodStore,
) : FlowCollector<List<WaterEntity>> {
    override suspend fun emit(value: List<WaterEntity>) = collector.emit(store.readWater(value))
}
