/*
 * Holds one water intake: millilitres, time and zone, with the revision defaulting to zero.
 */
package example.z4.data

data class WaterEntity(
    val id: String,
    val millilitres: Int,
    val drankAtMs: Long,
    val zoneId: String,
    val revision: Long = 0L,
)
