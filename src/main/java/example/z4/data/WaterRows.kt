/*
 * Holds the parsed water events with a count of rows that could not be read.
 */
package example.z4.data

import eu.z4.core.model.WaterEvent

data class WaterRows(val events: List<WaterEvent>, val unreadable: Int)
