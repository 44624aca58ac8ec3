/*
 * Room access to the food catalogue. Items carry their current revision number, and the content of
 * every revision lives in food_item_revisions. Requests store a fingerprint per request id. Reads
 * skip soft-removed items, and the flows re-emit whenever their tables change.
 */
package example.z4.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FoodCatalogueDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItem(value: FoodItemEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRevision(value: FoodItemRevisionEntity)

    /**
     * Compare-and-set: matches only while the stored revision equals expected, so a stale writer
     * gets 0. For example, expected 3 with revision 4 updates a row at 3 but not one already at 4.
     */
    @Query("UPDATE food_items SET revision=:revision,name=:name,updatedAtMs=:now WHERE id=:id AND revision=:expected")
    suspend fun updateItem(id: String, expected: Int, revision: Int, name: String, now: Long): Int

    @Query("SELECT * FROM food_items WHERE id=:id")
    suspend fun item(id: String): FoodItemEntity?

    @Query("SELECT * FROM food_item_revisions WHERE id=:id AND revision=:revision")
    suspend fun revision(id: String, revision: Int): FoodItemRevisionEntity?

    @Query("UPDATE food_items SET favourite=:favourite WHERE id=:id")
    suspend fun favourite(id: String, favourite: Int): Int

    /**
     * Soft delete: the row stays, but both observe queries skip it until restore sets removedAtMs
     * back to null.
     */
    @Query("UPDATE food_items SET removedAtMs=:atMs WHERE id=:id")
    suspend fun remove(id: String, atMs: Long): Int

    @Query("UPDATE food_items SET removedAtMs=null WHERE id=:id")
    suspend fun restore(id: String): Int

    @Query("UPDATE food_items SET lastUsedAtMs=:atMs WHERE id=:id")
    suspend fun used(id: String, atMs: Long): Int

    @Query("SELECT * FROM food_items WHERE removedAtMs IS NULL ORDER BY name ASC, id ASC")
    fun observeItems(): Flow<List<FoodItemEntity>>

    /**
     * Joins each live item to the revision row matching its current revision; an item without that
     * row is left out of the list.
     */
    @Query("SELECT r.* FROM food_items i JOIN food_item_revisions r ON r.id=i.id AND r.revision=i.revision WHERE i.removedAtMs IS NULL")
    fun observeCurrentRevisions(): Flow<List<FoodItemRevisionEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRequest(value: FoodRequestEntity)

    @Query("SELECT * FROM food_requests WHERE requestId=:id")
    suspend fun request(id: String): FoodRequestEntity?
}
