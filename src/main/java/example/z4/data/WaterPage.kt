/*
 * Pairs one page of water rows with an optional cursor toward older rows.
 */
package example.z4.data

data class WaterPage(val rows: WaterRows, val older: WaterCursor?)
