/*
 * One numbered revision of an item: its kind, JSON payload and creation time.
 */
package example.z4.data

data class FoodItemRevisionEntity(
    val id: String,
    val revision: Int,
    val kind: String,
    val json: String,
    val createdAtMs: Long,
)
