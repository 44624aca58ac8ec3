/*
 * Room row for food_items, matching the hand-written schema; a non-null removedAtMs marks a soft
 * delete.
 */
package example.z4.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "food_items", indices = [Index("kind")])
data class FoodItemEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val revision: Int,
    val name: String,
    val favourite: Int,
    val removedAtMs: Long?,
    val updatedAtMs: Long,
    val lastUsedAtMs: Long?,
)
