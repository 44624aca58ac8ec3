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
class RoomFoodStore(internal val db: FoodDatabase) : FoodStore {
  internal val dao = db.food()

  /**
   * A row whose decoding throws, for any reason, is counted as malformed and skipped.
   */
  override fun meals(fromMs: Long): Flow<MealRows> = meals(dao.observeMeals(fromMs))

  /**
   * Converts each emitted list of meal entities into MealRows built from the meals that converted
   * successfully.
   */
  internal fun meals(source: Flow<List<MealEntity>>): Flow<MealRows> =
    source.map { rows ->
      // Rows that fail to convert are skipped and counted instead of failing the whole list.
      val parsed = rows.map { entity -> runCatching { entity.toModel() }.getOrNull() }
      // For example, five rows with two failed conversions give three values, in their original
      // order, and a count of two.
      MealRows(
        meals = parsed.filterNotNull(),
        unreadable = parsed.count { it == null },
      )
    }

  override fun water(fromMs: Long): Flow<List<WaterEvent>> = waterRows(fromMs).map { it.events }

  override fun waterRows(fromMs: Long): Flow<WaterRows> =
    dao.observeWater(fromMs).map { readWater(it) }

  override fun hydrationSettings(): Flow<HydrationSettings> =
    dao.observeHydrationSettings().map { it.toModel() }

  /**
   * Converts each emitted settings entity, including null, into a HydrationSettings model through
   * toModel.
   */
  internal fun hydrationSettings(source: Flow<HydrationSettingsEntity?>): Flow<HydrationSettings> =
    source.map { entity -> entity.toModel() }

  /**
   * The read, the caller's change and the save all happen in one transaction, so another write
   * cannot land between reading and saving.
   */
  override suspend fun mutateHydration(
    change: (HydrationSettings) -> HydrationSettings,
  ): HydrationSettings = db.withTransaction {
    mutateHydrationRow(change)
  }

  /**
   * Applies a caller-supplied change to the stored hydration settings, then writes each resulting
   * field back into a HydrationSettingsEntity.
   */
  private suspend fun mutateHydrationRow(change: (HydrationSettings) -> HydrationSettings): HydrationSettings {
    // Read-modify-write of the settings row: the new settings are saved before they are returned.
    // The stored row goes through toModel before change runs, so change always starts from
    // persisted values.
    val next = change(dao.hydrationSettings().toModel())
    dao.saveHydrationSettings(
      HydrationSettingsEntity(
        firstMl = next.firstMl,
        secondMl = next.secondMl,
        thirdMl = next.thirdMl,
        dailyTargetMl = next.dailyTargetMl,
      ),
    )
    return next
  }

  override fun waterChanges(): Flow<Unit> = dao.waterChanges().map {}

  override suspend fun waterPage(before: WaterCursor?, size: Int): WaterPage {
    // Sizes outside 1 to 100 throw IllegalArgumentException before any query runs.
    require(size in 1..100)
    // One extra row is fetched so the code can tell whether more rows exist. For example, with
    // size 20 it fetches 21: if 21 rows come back, 20 are returned and a cursor is built.
    val rows = dao.waterPage(before?.atMs, before?.id, size + 1)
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

  /**
   * Records a first-revision water event at most once per id, and rejects a repeated id whose data
   * differs.
   */
  private suspend fun addWaterOnceByReceipt(event: WaterEvent) {
    require(event.revision == 0L)
    val receipt = dao.waterAddition(event.id)
    if (receipt == null) {
      addWater(event)
    } else {
      // A retry with identical data does nothing, and a mismatch throws
      // IllegalArgumentException.
      require(
        receipt.fingerprint == waterFingerprint(
          ml = event.millilitres,
          atMs = event.drankAtMs,
          zoneId = event.zoneId,
        )
      ) { "Addition identity has different original data" }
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

  /**
   * Corrects a water event optimistically, so the update succeeds only while the stored revision
   * still equals the caller's expected revision.
   */
  private suspend fun correctWaterAtRevision(
    expected: WaterEvent,
    ml: Int,
    atMs: Long,
    zoneId: String,
  ): Boolean {
    require(expected.revision < Long.MAX_VALUE)
    expected.copy(
      millilitres = ml,
      drankAtMs = atMs,
      zoneId = zoneId,
      revision = expected.revision + 1,
    )
    // Returns true only when exactly one row was updated; any other count returns false.
    return dao.correctWater(
      id = expected.id,
      revision = expected.revision,
      ml = ml,
      atMs = atMs,
      zone = zoneId,
    ) == 1
  }

  override suspend fun deleteWater(expected: WaterEvent): Boolean {
    // The delete applies only when both the id and the revision match, in the same way as
    // correctWater.
    return dao.deleteWaterRevision(expected.id, expected.revision) == 1
  }

  override fun recent(): Flow<List<RecentMeal>> = dao.observeRecent()

  override suspend fun saveMeal(meal: LoggedMeal, createdAtMs: Long) {
    db.withTransaction {
      saveMealRow(meal, createdAtMs)
    }
  }

  /**
   * Writes a LoggedMeal as a MealEntity row, with numeric figures stored as plain text and the
   * source stored as a string encoded by FoodCodec. It then marks that source's catalogue entry as
   * used. The caller's createdAtMs goes both into the row and into that catalogue stamp.
   */
  private suspend fun saveMealRow(meal: LoggedMeal, createdAtMs: Long) {
    // When nutrients itself is null, the safe calls make all four nutrient columns null, not zero.
    val n: Nutrients? = meal.nutrients
    dao.upsertMeal(
      MealEntity(
        id = meal.id,
        name = meal.name,
        portion = meal.portion,
        eatenAtMs = meal.eatenAtMs,
        zoneId = meal.zoneId,
        energyKcal = meal.energyKcal.toText(),
        createdAtMs = createdAtMs,
        proteinG = n?.proteinG.toText(),
        carbohydrateG = n?.carbohydrateG.toText(),
        fatG = n?.fatG.toText(),
        fibreG = n?.fibreG.toText(),
        sourceJson = meal.source?.let(FoodCodec::encode),
      ),
    )
    // Stamp the source's catalogue entry as used at the meal's creation time.
    // A meal without a source leaves the catalogue untouched.
    meal.source?.let { db.catalogue().used(it.id, createdAtMs) }
  }

  // BigDecimal text has to be plain and lossless: 12.50 should store as "12.5", never
  // "1.25E+1", and null must stay NULL so an unknown figure is not silently zero.
  private fun BigDecimal?.toText(): String? = this?.stripTrailingZeros()?.toPlainString()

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
