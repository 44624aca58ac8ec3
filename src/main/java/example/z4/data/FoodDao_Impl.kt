/*
 * Stores and reads meals, water events, water-addition records and one hydration-settings row
 * through a Room database. Reads come back either as suspending one-shot queries or as Flows that
 * re-run whenever their table changes. Writes go through insert or upsert adapters built once per
 * instance, or through prepared UPDATE and DELETE statements. Every write runs inside
 * performSuspending on a writable connection in a transaction, and every one-shot read runs on a
 * read-only connection without one. Each query prepares a statement, binds parameters by 1-based
 * index, maps rows to entity objects and closes the statement in a finally block. Water events
 * carry a revision counter that correctWater, deleteWater and deleteWaterRevision match before
 * they change a row.
 */
package example.z4.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class FoodDao_Impl(
  __db: RoomDatabase,
) : FoodDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Because the statement uses INSERT OR REPLACE, a WaterEntity that conflicts with an existing
   * row on a unique key replaces that whole row, including its revision. For example, re-inserting
   * an event that was already corrected to revision 2 while passing revision 0 resets it to 0.
   */
  private val __insertAdapterOfWaterEntity: EntityInsertAdapter<WaterEntity> = object :
      EntityInsertAdapter<WaterEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `water_events` (`id`,`millilitres`,`drankAtMs`,`zoneId`,`revision`) VALUES (?,?,?,?,?)"

    // Parameter indexes follow the column list in createQuery. Reordering either one without the
    // other would put values in the wrong columns. The Int millilitres value is widened to Long
    // because SQLite integers are bound as 64-bit.
    protected override fun bind(statement: SQLiteStatement, entity: WaterEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.millilitres.toLong())
      statement.bindLong(3, entity.drankAtMs)
      statement.bindText(4, entity.zoneId)
      statement.bindLong(5, entity.revision)
    }
  }

  /**
   * Also uses INSERT OR REPLACE, so inserting an id that is already present swaps in the new
   * fingerprint instead of failing.
   */
  private val __insertAdapterOfWaterAdditionEntity: EntityInsertAdapter<WaterAdditionEntity> =
      object : EntityInsertAdapter<WaterAdditionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `water_additions` (`id`,`fingerprint`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WaterAdditionEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.fingerprint)
    }
  }

  /**
   * Pairs a plain INSERT with an UPDATE keyed by id. EntityUpsertAdapter tries the insert first
   * and runs the update only when the insert hits a unique-constraint conflict. An existing meal
   * is therefore rewritten in place rather than deleted and re-inserted as with REPLACE.
   */
  private val __upsertAdapterOfMealEntity: EntityUpsertAdapter<MealEntity> = EntityUpsertAdapter<MealEntity>(object : EntityInsertAdapter<MealEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `meals` (`id`,`name`,`portion`,`eatenAtMs`,`zoneId`,`energyKcal`,`createdAtMs`,`proteinG`,`carbohydrateG`,`fatG`,`fibreG`,`sourceJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

        // Nutrient and energy values are stored as text, not numbers. Each nullable field binds
        // SQL NULL when absent, so a missing value stays distinguishable from an empty string.
        protected override fun bind(statement: SQLiteStatement, entity: MealEntity) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          statement.bindText(3, entity.portion)
          statement.bindLong(4, entity.eatenAtMs)
          statement.bindText(5, entity.zoneId)
          val _tmpEnergyKcal: String? = entity.energyKcal
          if (_tmpEnergyKcal == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpEnergyKcal)
          }
          statement.bindLong(7, entity.createdAtMs)
          val _tmpProteinG: String? = entity.proteinG
          if (_tmpProteinG == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpProteinG)
          }
          val _tmpCarbohydrateG: String? = entity.carbohydrateG
          if (_tmpCarbohydrateG == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpCarbohydrateG)
          }
          val _tmpFatG: String? = entity.fatG
          if (_tmpFatG == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpFatG)
          }
          val _tmpFibreG: String? = entity.fibreG
          if (_tmpFibreG == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpFibreG)
          }
          val _tmpSourceJson: String? = entity.sourceJson
          if (_tmpSourceJson == null) {
            statement.bindNull(12)
          } else {
            statement.bindText(12, _tmpSourceJson)
          }
        }
      }, object : EntityDeleteOrUpdateAdapter<MealEntity>() {
        // Sets every column, id included, and finds the row through the extra thirteenth
        // parameter. As a result, the row matched is always the one whose id equals entity.id.
        protected override fun createQuery(): String = "UPDATE `meals` SET `id` = ?,`name` = ?,`portion` = ?,`eatenAtMs` = ?,`zoneId` = ?,`energyKcal` = ?,`createdAtMs` = ?,`proteinG` = ?,`carbohydrateG` = ?,`fatG` = ?,`fibreG` = ?,`sourceJson` = ? WHERE `id` = ?"

        // Bind order repeats the insert's first twelve parameters so both halves of the upsert
        // write identical values.
        protected override fun bind(statement: SQLiteStatement, entity: MealEntity) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.name)
          statement.bindText(3, entity.portion)
          statement.bindLong(4, entity.eatenAtMs)
          statement.bindText(5, entity.zoneId)
          val _tmpEnergyKcal: String? = entity.energyKcal
          if (_tmpEnergyKcal == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpEnergyKcal)
          }
          statement.bindLong(7, entity.createdAtMs)
          val _tmpProteinG: String? = entity.proteinG
          if (_tmpProteinG == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpProteinG)
          }
          val _tmpCarbohydrateG: String? = entity.carbohydrateG
          if (_tmpCarbohydrateG == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpCarbohydrateG)
          }
          val _tmpFatG: String? = entity.fatG
          if (_tmpFatG == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpFatG)
          }
          val _tmpFibreG: String? = entity.fibreG
          if (_tmpFibreG == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpFibreG)
          }
          val _tmpSourceJson: String? = entity.sourceJson
          if (_tmpSourceJson == null) {
            statement.bindNull(12)
          } else {
            statement.bindText(12, _tmpSourceJson)
          }
          // The WHERE id parameter, bound after the twelve SET values.
          statement.bindText(13, entity.id)
        }
      })

  /**
   * Same insert-then-update pairing as the meal adapter, keyed by the integer id. The readers
   * below only ever look at id 1, so a row saved under any other id is stored but never read back
   * by this class.
   */
  private val __upsertAdapterOfHydrationSettingsEntity:
      EntityUpsertAdapter<HydrationSettingsEntity> =
      EntityUpsertAdapter<HydrationSettingsEntity>(object :
        EntityInsertAdapter<HydrationSettingsEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `hydration_settings` (`id`,`firstMl`,`secondMl`,`thirdMl`,`dailyTargetMl`) VALUES (?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: HydrationSettingsEntity) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindLong(2, entity.firstMl.toLong())
          statement.bindLong(3, entity.secondMl.toLong())
          statement.bindLong(4, entity.thirdMl.toLong())
          // A null daily target is stored as SQL NULL and read back as null by the settings
          // queries.
          val _tmpDailyTargetMl: Int? = entity.dailyTargetMl
          if (_tmpDailyTargetMl == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpDailyTargetMl.toLong())
          }
        }
      }, object : EntityDeleteOrUpdateAdapter<HydrationSettingsEntity>() {
        protected override fun createQuery(): String = "UPDATE `hydration_settings` SET `id` = ?,`firstMl` = ?,`secondMl` = ?,`thirdMl` = ?,`dailyTargetMl` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: HydrationSettingsEntity) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindLong(2, entity.firstMl.toLong())
          statement.bindLong(3, entity.secondMl.toLong())
          statement.bindLong(4, entity.thirdMl.toLong())
          val _tmpDailyTargetMl: Int? = entity.dailyTargetMl
          if (_tmpDailyTargetMl == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpDailyTargetMl.toLong())
          }
          // The WHERE id parameter, following the five SET values.
          statement.bindLong(6, entity.id.toLong())
        }
      })

  /**
   * The flags passed are read-only false and in-transaction true, so the insert runs on a writable
   * connection inside its own transaction.
   */
  public override suspend fun insertWater(value: WaterEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfWaterEntity.insert(_connection, value)
  }

  public override suspend fun insertWaterAddition(value: WaterAdditionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterAdditionEntity.insert(_connection, value)
  }

  /**
   * Inserts a new meal or overwrites every column of the meal with the same id, as described for
   * the upsert adapter.
   */
  public override suspend fun upsertMeal(value: MealEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfMealEntity.upsert(_connection, value)
  }

  /**
   * Repeated saves with the same id update one row instead of adding new ones. Observers of
   * hydration_settings re-run after each save.
   */
  public override suspend fun saveHydrationSettings(value: HydrationSettingsEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfHydrationSettingsEntity.upsert(_connection, value)
  }

  /**
   * createFlow watches the meals table, so any write to meals re-runs the query and emits the full
   * list again. The lower bound is inclusive: with fromMs 1000, a meal eaten at exactly 1000 is
   * included. Ties on eatenAtMs are ordered by id, so the list order stays stable between
   * emissions.
   */
  public override fun observeMeals(fromMs: Long): Flow<List<MealEntity>> {
    val _sql: String = "SELECT * FROM meals WHERE eatenAtMs >= ? ORDER BY eatenAtMs, id"
    return createFlow(__db, false, arrayOf("meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromMs)
        // SELECT * returns columns in table order, so each index is looked up by name.
        // getColumnIndexOrThrow fails the query at once if a column is missing instead of reading
        // the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPortion: Int = getColumnIndexOrThrow(_stmt, "portion")
        val _columnIndexOfEatenAtMs: Int = getColumnIndexOrThrow(_stmt, "eatenAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfEnergyKcal: Int = getColumnIndexOrThrow(_stmt, "energyKcal")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfCarbohydrateG: Int = getColumnIndexOrThrow(_stmt, "carbohydrateG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfFibreG: Int = getColumnIndexOrThrow(_stmt, "fibreG")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _result: MutableList<MealEntity> = mutableListOf()
        // step returns false once the rows are exhausted, so an empty range yields an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: MealEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPortion: String
          _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          val _tmpEatenAtMs: Long
          _tmpEatenAtMs = _stmt.getLong(_columnIndexOfEatenAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpEnergyKcal: String?
          if (_stmt.isNull(_columnIndexOfEnergyKcal)) {
            _tmpEnergyKcal = null
          } else {
            _tmpEnergyKcal = _stmt.getText(_columnIndexOfEnergyKcal)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpProteinG: String?
          if (_stmt.isNull(_columnIndexOfProteinG)) {
            _tmpProteinG = null
          } else {
            _tmpProteinG = _stmt.getText(_columnIndexOfProteinG)
          }
          val _tmpCarbohydrateG: String?
          if (_stmt.isNull(_columnIndexOfCarbohydrateG)) {
            _tmpCarbohydrateG = null
          } else {
            _tmpCarbohydrateG = _stmt.getText(_columnIndexOfCarbohydrateG)
          }
          val _tmpFatG: String?
          if (_stmt.isNull(_columnIndexOfFatG)) {
            _tmpFatG = null
          } else {
            _tmpFatG = _stmt.getText(_columnIndexOfFatG)
          }
          val _tmpFibreG: String?
          if (_stmt.isNull(_columnIndexOfFibreG)) {
            _tmpFibreG = null
          } else {
            _tmpFibreG = _stmt.getText(_columnIndexOfFibreG)
          }
          val _tmpSourceJson: String?
          if (_stmt.isNull(_columnIndexOfSourceJson)) {
            _tmpSourceJson = null
          } else {
            _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          }
          // Arguments are positional and must match the constructor order of MealEntity.
          _item = MealEntity(_tmpId,_tmpName,_tmpPortion,_tmpEatenAtMs,_tmpZoneId,_tmpEnergyKcal,_tmpCreatedAtMs,_tmpProteinG,_tmpCarbohydrateG,_tmpFatG,_tmpFibreG,_tmpSourceJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as observeMeals for water_events: inclusive lower bound, ordered by time and then
   * id, and re-run on any write to water_events.
   */
  public override fun observeWater(fromMs: Long): Flow<List<WaterEntity>> {
    val _sql: String = "SELECT * FROM water_events WHERE drankAtMs >= ? ORDER BY drankAtMs, id"
    return createFlow(__db, false, arrayOf("water_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromMs)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMillilitres: Int = getColumnIndexOrThrow(_stmt, "millilitres")
        val _columnIndexOfDrankAtMs: Int = getColumnIndexOrThrow(_stmt, "drankAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<WaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMillilitres: Int
          // The column is read as a 64-bit integer and narrowed with toInt, so stored amounts are
          // expected to fit in an Int.
          _tmpMillilitres = _stmt.getLong(_columnIndexOfMillilitres).toInt()
          val _tmpDrankAtMs: Long
          _tmpDrankAtMs = _stmt.getLong(_columnIndexOfDrankAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _item = WaterEntity(_tmpId,_tmpMillilitres,_tmpDrankAtMs,_tmpZoneId,_tmpRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists at most eight distinct name-and-portion pairs from meals whose sourceJson is NULL,
   * newest first. Each pair is ranked by the latest createdAtMs among its rows. energyKcal is not
   * aggregated, so SQLite takes it from one of the group's rows, and two meals differing only in
   * energy collapse into one entry.
   */
  public override fun observeRecent(): Flow<List<RecentMeal>> {
    val _sql: String =
        "SELECT name, portion, energyKcal FROM meals WHERE sourceJson IS NULL GROUP BY name, portion ORDER BY MAX(createdAtMs) DESC LIMIT 8"
    return createFlow(__db, false, arrayOf("meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The select list is explicit, so column positions are fixed and no lookup by name is
        // needed.
        val _columnIndexOfName: Int = 0
        val _columnIndexOfPortion: Int = 1
        val _columnIndexOfEnergyKcal: Int = 2
        val _result: MutableList<RecentMeal> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentMeal
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPortion: String
          _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          val _tmpEnergyKcal: String?
          if (_stmt.isNull(_columnIndexOfEnergyKcal)) {
            _tmpEnergyKcal = null
          } else {
            _tmpEnergyKcal = _stmt.getText(_columnIndexOfEnergyKcal)
          }
          _item = RecentMeal(_tmpName,_tmpPortion,_tmpEnergyKcal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only, no transaction. Returns null when no meal has this id. Only the first row is read,
   * so at most one entity comes back.
   */
  public override suspend fun meal(id: String): MealEntity? {
    val _sql: String = "SELECT * FROM meals WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPortion: Int = getColumnIndexOrThrow(_stmt, "portion")
        val _columnIndexOfEatenAtMs: Int = getColumnIndexOrThrow(_stmt, "eatenAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfEnergyKcal: Int = getColumnIndexOrThrow(_stmt, "energyKcal")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfProteinG: Int = getColumnIndexOrThrow(_stmt, "proteinG")
        val _columnIndexOfCarbohydrateG: Int = getColumnIndexOrThrow(_stmt, "carbohydrateG")
        val _columnIndexOfFatG: Int = getColumnIndexOrThrow(_stmt, "fatG")
        val _columnIndexOfFibreG: Int = getColumnIndexOrThrow(_stmt, "fibreG")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _result: MealEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPortion: String
          _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          val _tmpEatenAtMs: Long
          _tmpEatenAtMs = _stmt.getLong(_columnIndexOfEatenAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpEnergyKcal: String?
          if (_stmt.isNull(_columnIndexOfEnergyKcal)) {
            _tmpEnergyKcal = null
          } else {
            _tmpEnergyKcal = _stmt.getText(_columnIndexOfEnergyKcal)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpProteinG: String?
          if (_stmt.isNull(_columnIndexOfProteinG)) {
            _tmpProteinG = null
          } else {
            _tmpProteinG = _stmt.getText(_columnIndexOfProteinG)
          }
          val _tmpCarbohydrateG: String?
          if (_stmt.isNull(_columnIndexOfCarbohydrateG)) {
            _tmpCarbohydrateG = null
          } else {
            _tmpCarbohydrateG = _stmt.getText(_columnIndexOfCarbohydrateG)
          }
          val _tmpFatG: String?
          if (_stmt.isNull(_columnIndexOfFatG)) {
            _tmpFatG = null
          } else {
            _tmpFatG = _stmt.getText(_columnIndexOfFatG)
          }
          val _tmpFibreG: String?
          if (_stmt.isNull(_columnIndexOfFibreG)) {
            _tmpFibreG = null
          } else {
            _tmpFibreG = _stmt.getText(_columnIndexOfFibreG)
          }
          val _tmpSourceJson: String?
          if (_stmt.isNull(_columnIndexOfSourceJson)) {
            _tmpSourceJson = null
          } else {
            _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          }
          _result = MealEntity(_tmpId,_tmpName,_tmpPortion,_tmpEatenAtMs,_tmpZoneId,_tmpEnergyKcal,_tmpCreatedAtMs,_tmpProteinG,_tmpCarbohydrateG,_tmpFatG,_tmpFibreG,_tmpSourceJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the current row for this id, or null when none exists. Its revision can be passed to
   * correctWater or deleteWaterRevision.
   */
  public override suspend fun water(id: String): WaterEntity? {
    val _sql: String = "SELECT * FROM water_events WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMillilitres: Int = getColumnIndexOrThrow(_stmt, "millilitres")
        val _columnIndexOfDrankAtMs: Int = getColumnIndexOrThrow(_stmt, "drankAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: WaterEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMillilitres: Int
          _tmpMillilitres = _stmt.getLong(_columnIndexOfMillilitres).toInt()
          val _tmpDrankAtMs: Long
          _tmpDrankAtMs = _stmt.getLong(_columnIndexOfDrankAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _result = WaterEntity(_tmpId,_tmpMillilitres,_tmpDrankAtMs,_tmpZoneId,_tmpRevision)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Always reads the row with id 1 and emits null while that row does not exist. The Flow re-runs
   * after any change to hydration_settings, including changes to rows with other ids.
   */
  public override fun observeHydrationSettings(): Flow<HydrationSettingsEntity?> {
    val _sql: String = "SELECT * FROM hydration_settings WHERE id = 1"
    return createFlow(__db, false, arrayOf("hydration_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFirstMl: Int = getColumnIndexOrThrow(_stmt, "firstMl")
        val _columnIndexOfSecondMl: Int = getColumnIndexOrThrow(_stmt, "secondMl")
        val _columnIndexOfThirdMl: Int = getColumnIndexOrThrow(_stmt, "thirdMl")
        val _columnIndexOfDailyTargetMl: Int = getColumnIndexOrThrow(_stmt, "dailyTargetMl")
        val _result: HydrationSettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFirstMl: Int
          _tmpFirstMl = _stmt.getLong(_columnIndexOfFirstMl).toInt()
          val _tmpSecondMl: Int
          _tmpSecondMl = _stmt.getLong(_columnIndexOfSecondMl).toInt()
          val _tmpThirdMl: Int
          _tmpThirdMl = _stmt.getLong(_columnIndexOfThirdMl).toInt()
          val _tmpDailyTargetMl: Int?
          if (_stmt.isNull(_columnIndexOfDailyTargetMl)) {
            _tmpDailyTargetMl = null
          } else {
            _tmpDailyTargetMl = _stmt.getLong(_columnIndexOfDailyTargetMl).toInt()
          }
          _result =
              HydrationSettingsEntity(_tmpId,_tmpFirstMl,_tmpSecondMl,_tmpThirdMl,_tmpDailyTargetMl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeHydrationSettings with the same id-1 rule and the same null result
   * when the row is absent.
   */
  public override suspend fun hydrationSettings(): HydrationSettingsEntity? {
    val _sql: String = "SELECT * FROM hydration_settings WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFirstMl: Int = getColumnIndexOrThrow(_stmt, "firstMl")
        val _columnIndexOfSecondMl: Int = getColumnIndexOrThrow(_stmt, "secondMl")
        val _columnIndexOfThirdMl: Int = getColumnIndexOrThrow(_stmt, "thirdMl")
        val _columnIndexOfDailyTargetMl: Int = getColumnIndexOrThrow(_stmt, "dailyTargetMl")
        val _result: HydrationSettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFirstMl: Int
          _tmpFirstMl = _stmt.getLong(_columnIndexOfFirstMl).toInt()
          val _tmpSecondMl: Int
          _tmpSecondMl = _stmt.getLong(_columnIndexOfSecondMl).toInt()
          val _tmpThirdMl: Int
          _tmpThirdMl = _stmt.getLong(_columnIndexOfThirdMl).toInt()
          val _tmpDailyTargetMl: Int?
          if (_stmt.isNull(_columnIndexOfDailyTargetMl)) {
            _tmpDailyTargetMl = null
          } else {
            _tmpDailyTargetMl = _stmt.getLong(_columnIndexOfDailyTargetMl).toInt()
          }
          _result =
              HydrationSettingsEntity(_tmpId,_tmpFirstMl,_tmpSecondMl,_tmpThirdMl,_tmpDailyTargetMl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up an addition record by id and returns null when none is stored. Paired with
   * insertWaterAddition, whose REPLACE semantics mean this returns the latest fingerprint written
   * for the id.
   */
  public override suspend fun waterAddition(id: String): WaterAdditionEntity? {
    val _sql: String = "SELECT * FROM water_additions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _result: WaterAdditionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          _result = WaterAdditionEntity(_tmpId,_tmpFingerprint)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of water events and re-runs on every write to water_events. An edit that
   * leaves the count unchanged, such as correctWater, still triggers a re-query.
   */
  public override fun waterChanges(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM water_events"
    return createFlow(__db, false, arrayOf("water_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) always produces one row, so this branch is reached only if step unexpectedly
          // finds none.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through water events newest first using a cursor of the last row's time and id. With
   * beforeMs null, the first clause is true and the newest limit rows are returned. With cursor
   * (5000, "b"), rows at 4999 or (5000, "a") are returned, but not (5000, "b") or (5000, "c"). If
   * beforeMs is set but beforeId is null, id < NULL is never true, so rows at exactly beforeMs are
   * skipped.
   */
  public override suspend fun waterPage(
    beforeMs: Long?,
    beforeId: String?,
    limit: Int,
  ): List<WaterEntity> {
    val _sql: String =
        "SELECT * FROM water_events WHERE ? IS NULL OR drankAtMs < ? OR (drankAtMs = ? AND id < ?) ORDER BY drankAtMs DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter 1 only feeds the IS NULL test that selects the first page. beforeMs is then
        // bound again for the two time comparisons.
        if (beforeMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, beforeMs)
        }
        _argIndex = 2
        if (beforeMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, beforeMs)
        }
        _argIndex = 3
        if (beforeMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, beforeMs)
        }
        _argIndex = 4
        // A null beforeId binds SQL NULL, which makes the tie-breaking clause match nothing.
        if (beforeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeId)
        }
        _argIndex = 5
        // In SQLite, LIMIT 0 returns no rows, and a negative limit removes the cap entirely.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMillilitres: Int = getColumnIndexOrThrow(_stmt, "millilitres")
        val _columnIndexOfDrankAtMs: Int = getColumnIndexOrThrow(_stmt, "drankAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<WaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WaterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMillilitres: Int
          _tmpMillilitres = _stmt.getLong(_columnIndexOfMillilitres).toInt()
          val _tmpDrankAtMs: Long
          _tmpDrankAtMs = _stmt.getLong(_columnIndexOfDrankAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _item = WaterEntity(_tmpId,_tmpMillilitres,_tmpDrankAtMs,_tmpZoneId,_tmpRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the time and zone of one meal and leaves its nutrients and createdAtMs as they
   * are. Returns the number of rows changed, which is 0 when no meal has this id.
   */
  public override suspend fun moveMeal(
    id: String,
    eatenAtMs: Long,
    zoneId: String,
  ): Int {
    val _sql: String = "UPDATE meals SET eatenAtMs = ?, zoneId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eatenAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, zoneId)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // step executes the UPDATE. getTotalChangedRows then reads SQLite's change count from the
        // same connection, so it must run right after this statement and before any other write on
        // that connection.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many rows were deleted, which is 0 when the id is absent. The meals observers
   * re-run afterwards.
   */
  public override suspend fun deleteMeal(id: String): Int {
    val _sql: String = "DELETE FROM meals WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes an event only while its revision is still 0. Once correctWater has bumped the
   * revision, this returns 0 and leaves the row in place, so deleteWaterRevision is needed for
   * corrected events.
   */
  public override suspend fun deleteWater(id: String): Int {
    val _sql: String = "DELETE FROM water_events WHERE id = ? AND revision = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only when the caller's revision matches the stored one. A stale revision, for example
   * 1 after the row has moved to 2, deletes nothing and returns 0.
   */
  public override suspend fun deleteWaterRevision(id: String, revision: Long): Int {
    val _sql: String = "DELETE FROM water_events WHERE id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set update: the row changes only if its revision equals the one passed in, and the
   * revision is then raised by one. For example, a row at revision 2 corrected with revision 2
   * becomes revision 3 and the call returns 1. A second call still passing 2 returns 0 and changes
   * nothing.
   */
  public override suspend fun correctWater(
    id: String,
    revision: Long,
    ml: Int,
    atMs: Long,
    zone: String,
  ): Int {
    val _sql: String =
        "UPDATE water_events SET millilitres = ?, drankAtMs = ?, zoneId = ?, revision = revision + 1 WHERE id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding order follows the placeholders: the three new values first, then id and the
        // expected revision for the WHERE clause.
        _stmt.bindLong(_argIndex, ml.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, atMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, zone)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, revision)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps directly to String, Long or Int, so this DAO needs no type converters and
   * reports an empty list.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
