/*
 * Adapts a Room food database to the FoodStore interface. Observed rows become model flows, and
 * writes that need several statements to agree run inside one transaction. Meal and water reads
 * decode each row on its own, so one bad row is counted instead of breaking the whole emission.
 * Water corrections and deletes only succeed when the caller's revision still matches, and water
 * history is paged backwards with a time-and-id cursor.
 */
package example.z4.data

import androidx.room.withTransaction
import eu.z4.core.model.HydrationSettings
import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.Nutrients
import eu.z4.core.model.WaterEvent
// The split helpers share their member's name, and a member always wins over an extension, so
// the members reach them under these names.
import example.z4.data.addWaterOnce as addWaterOnceByReceipt
import example.z4.data.correctWater as correctWaterAtRevision
import example.z4.data.mutateHydration as mutateHydrationRow
import example.z4.data.saveMeal as saveMealRow
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed [FoodStore]. Water deletes are compare-and-set against the caller's revision.
 */
class RoomFoodStore(internal val db: FoodDatabase) : FoodStore {
  internal val dao = db.food()

  /**
   * A row whose decoding throws, for any reason, is counted as malformed and skipped.
   */
  override fun meals(fromMs: Long): Flow<MealRows> = meals(dao.observeMeals(fromMs))

  override fun water(fromMs: Long): Flow<List<WaterEvent>> = waterRows(fromMs).map { it.events }

  override fun waterRows(fromMs: Long): Flow<WaterRows> =
    dao.observeWater(fromMs).map { readWater(it) }

  override fun hydrationSettings(): Flow<HydrationSettings> =
    dao.observeHydrationSettings().map { it.toModel() }

  /**
   * The read, the caller's change and the save all happen in one transaction, so another write
   * cannot land between reading and saving.
   */
  override suspend fun mutateHydration(
    change: (HydrationSettings) -> HydrationSettings,
  ): HydrationSettings = db.withTransaction {
    mutateHydrationRow(change)
  }

  override fun waterChanges(): Flow<Unit> = dao.waterChanges().map {}

  override suspend fun waterPage(before: WaterCursor?, size: Int): WaterPage {
    // Sizes outside 1 to 100 throw IllegalArgumentException before any query runs.
    require(size in 1..100)
    val cursor = before
    // One extra row is fetched so the code can tell whether more rows exist. For example, with
    // size 20 it fetches 21: if 21 rows come back, 20 are returned and a cursor is built.
    val rows = dao.waterPage(cursor?.atMs, cursor?.id, size + 1)
    val page = rows.take(size)
    val events = readWater(page)
    val next = if (rows.size > size) {
      // The cursor comes from the last row returned, not from the extra row.
      page.last().let { WaterCursor(it.drankAtMs, it.id) }
    } else {
      null
    }
    return WaterPage(events, next)
  }

  override suspend fun addWaterOnce(event: WaterEvent) {
    db.withTransaction {
      // The addition receipt outlives an undo, so a replayed id writes nothing and a reused id
      // with other data throws. The check and both inserts share one transaction.
      addWaterOnceByReceipt(event)
    }
  }

  override suspend fun correctWater(
    expected: WaterEvent,
    ml: Int,
    atMs: Long,
    zoneId: String,
  ): Boolean = db.withTransaction {
    val current = dao.water(expected.id) ?: return@withTransaction false
    // The update only applies when the id and the expected revision both match, so a stale
    // revision touches no rows and gives false.
    correctWaterAtRevision(expected, ml, atMs, zoneId)
  }

  override suspend fun deleteWater(expected: WaterEvent): Boolean {
    // The delete applies only when both the id and the revision match, in the same way as
    // correctWater.
    val deleted = dao.deleteWaterRevision(expected.id, expected.revision) == 1
    return deleted
  }

  override fun recent(): Flow<List<RecentMeal>> = dao.observeRecent()

  override suspend fun saveMeal(meal: LoggedMeal, createdAtMs: Long) {
    db.withTransaction {
      saveMealRow(meal, createdAtMs)
    }
  }

  override suspend fun moveMeal(id: String, eatenAtMs: Long, zoneId: String): Boolean {
    val current = dao.meal(id) ?: return false
    // The moved meal is built before the update; the result is not kept.
    current.toModel().copy(eatenAtMs = eatenAtMs, zoneId = zoneId)
    return dao.moveMeal(id, eatenAtMs, zoneId) == 1
  }

  override suspend fun deleteMeal(id: String): Boolean = dao.deleteMeal(id) == 1

  override suspend fun addWater(event: WaterEvent) {
    db.withTransaction {
      // A new event must start at revision 0. Any other value throws before either insert, which
      // aborts the transaction.
      require(event.revision == 0L)
      dao.insertWater(WaterEntity(event.id, event.millilitres, event.drankAtMs, event.zoneId))
      dao.insertWaterAddition(
        WaterAdditionEntity(
          event.id,
          waterFingerprint(event.millilitres, event.drankAtMs, event.zoneId),
        ),
      )
    }
  }

  /**
   * Decodes each row; rows that fail to decode are dropped and counted.
   */
  fun readWater(rows: List<WaterEntity>): WaterRows {
    // For example, if three rows come in and the second fails to decode, the result holds two
    // events and a count of 1.
    val decoded = rows.map { runCatching { it.toModel() }.getOrNull() }
    return WaterRows(decoded.filterNotNull(), decoded.count { it == null })
  }

  private fun WaterEntity.toModel(): WaterEvent =
    WaterEvent(
      id = id,
      millilitres = millilitres,
      drankAtMs = drankAtMs,
      zoneId = zoneId,
      revision = revision,
    )

  // A missing settings row reads as the default settings.
  internal fun HydrationSettingsEntity?.toModel(): HydrationSettings =
    if (this != null) {
      HydrationSettings(firstMl, secondMl, thirdMl, dailyTargetMl)
    } else {
      HydrationSettings()
    }

  /**
   * Deletes by id alone, with no revision check.
   */
  override suspend fun undoWater(id: String): Boolean = dao.deleteWater(id) == 1

  internal fun MealEntity.toModel(): LoggedMeal {
    // If the BigDecimal constructor rejects a value, it throws NumberFormatException, a subclass
    // of IllegalArgumentException, so meals() counts that row as malformed.
    val kcal = energyKcal?.let(::BigDecimal)
    val source = sourceJson?.let(FoodCodec::decodeSource)
    return LoggedMeal(
      id = id,
      name = name,
      portion = portion,
      eatenAtMs = eatenAtMs,
      zoneId = zoneId,
      energyKcal = kcal,
      nutrients = source?.let {
        Nutrients(
          kcal = kcal,
          proteinG = proteinG?.let(::BigDecimal),
          carbohydrateG = carbohydrateG?.let(::BigDecimal),
          fatG = fatG?.let(::BigDecimal),
          fibreG = fibreG?.let(::BigDecimal),
        )
      },
      source = source,
    )
  }
}
