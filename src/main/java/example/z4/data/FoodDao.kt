/*
 * Room queries for meals, water entries and hydration settings. Water rows carry a revision that
 * deletes and corrections check. List queries return flows that re-emit when their tables change.
 */
package example.z4.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FoodDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertWater(value: WaterEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertWaterAddition(value: WaterAdditionEntity)

    /**
     * REPLACE overwrites any meal that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeal(value: MealEntity)

    @Query("SELECT * FROM meals WHERE eatenAtMs >= :fromMs ORDER BY eatenAtMs ASC")
    fun observeMeals(fromMs: Long): Flow<List<MealEntity>>

    @Query("SELECT * FROM water_events WHERE drankAtMs >= :fromMs ORDER BY drankAtMs ASC")
    fun observeWater(fromMs: Long): Flow<List<WaterEntity>>

    @Query("SELECT * FROM meals ORDER BY eatenAtMs DESC, id DESC")
    fun observeRecent(): Flow<List<RecentMeal>>

    /**
     * Keyset paging, newest first: pass null beforeMs for the first page, then the last row's time
     * and id. For example, 1000 and "b" return rows before 1000, or rows at 1000 whose id is below
     * "b".
     */
    @Query("SELECT * FROM water_events WHERE (:beforeMs IS NULL OR drankAtMs < :beforeMs OR (drankAtMs = :beforeMs AND id < :beforeId)) ORDER BY drankAtMs DESC, id DESC LIMIT :limit")
    suspend fun waterPage(beforeMs: Long?, beforeId: String?, limit: Int): List<WaterEntity>

    @Query("SELECT * FROM meals WHERE id = :id")
    suspend fun meal(id: String): MealEntity?

    @Query("SELECT * FROM water_events WHERE id = :id")
    suspend fun water(id: String): WaterEntity?

    @Query("SELECT * FROM water_additions WHERE id = :id")
    suspend fun waterAddition(id: String): WaterAdditionEntity?

    @Query("DELETE FROM meals WHERE id = :id")
    suspend fun deleteMeal(id: String): Int

    /**
     * Removes only entries that were never corrected, since correctWater raises the revision;
     * otherwise it returns 0.
     */
    @Query("DELETE FROM water_events WHERE id = :id AND revision = 0")
    suspend fun deleteWater(id: String): Int

    @Query("DELETE FROM water_events WHERE id = :id AND revision = :revision")
    suspend fun deleteWaterRevision(id: String, revision: Long): Int

    /**
     * Matches while the stored revision is at most the given one, then bumps it. For example,
     * stored 2 with argument 2 becomes 3 and the call returns 1.
     */
    @Query("UPDATE water_events SET millilitres = :ml, drankAtMs = :atMs, zoneId = :zone, revision = revision + 1 WHERE id = :id AND revision <= :revision")
    suspend fun correctWater(id: String, revision: Long, ml: Int, atMs: Long, zone: String): Int

    /**
     * Sets both time columns to one value and touches the row only when something differs, so a
     * move that changes nothing returns 0.
     */
    @Query("UPDATE meals SET eatenAtMs = :eatenAtMs, consumedAtMs = :eatenAtMs, zoneId = :zoneId WHERE id = :id AND (eatenAtMs != :eatenAtMs OR consumedAtMs != :eatenAtMs OR zoneId != :zoneId)")
    suspend fun moveMeal(id: String, eatenAtMs: Long, zoneId: String): Int

    @Query("SELECT changeCounter FROM food_changes WHERE id = 0")
    fun waterChanges(): Flow<Int>

    /**
     * Settings live in a single row with id 0, and this returns null until that row is saved.
     */
    @Query("SELECT * FROM hydration_settings WHERE id = 0")
    suspend fun hydrationSettings(): HydrationSettingsEntity?

    @Query("SELECT * FROM hydration_settings WHERE id = 0")
    fun observeHydrationSettings(): Flow<HydrationSettingsEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHydrationSettings(value: HydrationSettingsEntity)
}
