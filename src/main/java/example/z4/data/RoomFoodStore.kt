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
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed [FoodStore]. Water deletes are compare-and-set against the caller's revision.
 */
class RoomFoodStore(private val db: FoodDatabase) : FoodStore {
  private val dao = db.food()

  /**
   * A row whose decoding throws IllegalArgumentException is counted as malformed and skipped,
   * while any other exception still propagates out of the flow.
   */
  override fun meals(fromMs: Long): Flow<MealRows> = dao.observeMeals(fromMs).map { rows ->
    val good = mutableListOf<LoggedMeal>()
    var malformed = 0
    rows.forEach { row ->
      try {
        good += row.toModel()
      } catch (_: IllegalArgumentException) {
        malformed++
      }
    }
    MealRows(good, malformed)
  }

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
    val next = change(dao.hydrationSettings().toModel())
    dao.saveHydrationSettings(next.toEntity())
    next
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
      // If the id already exists, nothing is written, so repeating the call has no effect. The
      // check and both inserts share one transaction.
      if (dao.water(event.id) == null) {
        dao.insertWater(WaterEntity(event.id, event.millilitres, event.drankAtMs, event.zoneId))
        dao.insertWaterAddition(
          WaterAdditionEntity(
            event.id,
            waterFingerprint(event.millilitres, event.drankAtMs, event.zoneId),
          ),
        )
      }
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
    dao.correctWaterRevision(
      expected.id,
      expected.revision,
      ml,
      atMs,
      zoneId,
    ) == 1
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
      dao.upsert(meal.toEntity(createdAtMs))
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
  private fun HydrationSettingsEntity?.toModel(): HydrationSettings =
    if (this != null) {
      HydrationSettings(firstMl, secondMl, thirdMl, dailyTargetMl)
    } else {
      HydrationSettings()
    }

  /**
   * Deletes by id alone, with no revision check.
   */
  override suspend fun undoWater(id: String): Boolean = dao.deleteWater(id) == 1

  private fun MealEntity.toModel(): LoggedMeal {
    // If the BigDecimal constructor rejects a value, it throws NumberFormatException, a subclass
    // of IllegalArgumentException, so meals() counts that row as malformed.
    val kcal = energyKcal?.let(::BigDecimal)
    val source = sourceJson?.let(FoodCodec::decodeSource)
    return LoggedMeal(
      id = id,
      displayName = name,
      portion = portion,
      eatenAtMs = eatenAtMs,
      zoneId = zoneId,
      energy = kcal,
      nutrients = source?.let {
        Nutrients(
          energyKcal = kcal,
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
