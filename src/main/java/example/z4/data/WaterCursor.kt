/*
 * Pairs a millisecond timestamp with an id as one value.
 */
package example.z4.data

data class WaterCursor(val atMs: Long, val id: String)
