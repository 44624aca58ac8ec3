/*
 * Keeps three SQLite tables, water_journal_requests, cold_exposures and sleep_records, behind
 * Room, and converts their rows to and from entity objects. Writes use adapters built once in the
 * constructor. Request rows use a plain insert that fails on any conflict. Cold and sleep rows use
 * upsert adapters that try an INSERT and, on a unique conflict, run an UPDATE matched on id. Reads
 * borrow a connection through performSuspending, bind arguments, map columns by name and close the
 * statement in a finally block. Two Flow methods re-run a row count when their table changes, and
 * two page methods walk rows newest-first using a (time, id) cursor.
 */
package example.z4.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements WaterJournalDao over one RoomDatabase. No method keeps a connection or statement
 * after it returns, so the only state held between calls is the database and the three adapters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "LocalVariableName", "EXPERIMENTAL_API_USAGE", "EXPERIMENTAL_API_USAGE_ERROR")
public class WaterJournalDao_Impl(
  __db: RoomDatabase,
) : WaterJournalDao {
  /**
   * Lends a connection to every read and write. It is also the source of the table-change notices
   * that createFlow listens to.
   */
  private val __db: RoomDatabase

  /**
   * Used only by receipt. It holds the INSERT text and the binding rules, and it is reused for
   * every call.
   */
  private val __insertAdapterOfWaterJournalRequestEntity: EntityInsertAdapter<WaterJournalRequestEntity>

  /**
   * Used only by saveCold. It pairs an INSERT into cold_exposures with an UPDATE matched on id,
   * which runs when the insert hits a unique conflict.
   */
  private val __upsertAdapterOfColdExposureEntity: EntityUpsertAdapter<ColdExposureEntity>

  /**
   * Used only by saveSleep. It has the same INSERT-then-UPDATE pairing as the cold adapter, over
   * sleep_records.
   */
  private val __upsertAdapterOfSleepRecordEntity: EntityUpsertAdapter<SleepRecordEntity>
  /**
   * The adapters only hold SQL text and binding code, so building them here runs no statement
   * against the database.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfWaterJournalRequestEntity = object : EntityInsertAdapter<WaterJournalRequestEntity>() {
      // OR ABORT makes any constraint violation fail the statement with an error, for example a
      // value repeated in a unique or primary-key column. The statement's own changes are undone.
      // Unlike the upserts below, there is no fallback to an update.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `water_journal_requests` (`token`,`fingerprint`,`applied`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WaterJournalRequestEntity) {
        statement.bindText(1, entity.token)
        statement.bindText(2, entity.fingerprint)
        // Booleans are stored as 0 or 1. The request method reads them back with != 0.
        val _tmp: Int = if (entity.applied) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
    this.__upsertAdapterOfColdExposureEntity = EntityUpsertAdapter<ColdExposureEntity>(object : EntityInsertAdapter<ColdExposureEntity>() {
      // A plain INSERT with no conflict clause, so a duplicate key raises a constraint error.
      // EntityUpsertAdapter catches that error and runs the UPDATE adapter instead. Adding OR
      // REPLACE or OR IGNORE here would stop that fallback from ever running.
      protected override fun createQuery(): String = "INSERT INTO `cold_exposures` (`id`,`revision`,`type`,`startedAtMs`,`zoneId`,`elapsedMs`,`temperatureC`,`notes`,`outcome`,`sessionId`,`endedAtMs`,`phaseId`,`attempt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders 1 to 13 follow the column order in the INSERT above. If a column is moved in
      // the SQL but its bind is not, values silently land in the wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: ColdExposureEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.revision)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.startedAtMs)
        statement.bindText(5, entity.zoneId)
        statement.bindLong(6, entity.elapsedMs)
        // bindText takes a non-null String, so each nullable field binds SQL NULL explicitly. The
        // read methods check isNull before reading these same columns.
        val _tmpTemperatureC: String? = entity.temperatureC
        if (_tmpTemperatureC == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTemperatureC)
        }
        statement.bindText(8, entity.notes)
        statement.bindText(9, entity.outcome)
        val _tmpSessionId: String? = entity.sessionId
        if (_tmpSessionId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSessionId)
        }
        val _tmpEndedAtMs: Long? = entity.endedAtMs
        if (_tmpEndedAtMs == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEndedAtMs)
        }
        val _tmpPhaseId: String? = entity.phaseId
        if (_tmpPhaseId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPhaseId)
        }
        // attempt is an Int widened to Long for binding. The readers narrow it back with toInt.
        val _tmpAttempt: Int? = entity.attempt
        if (_tmpAttempt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAttempt.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ColdExposureEntity>() {
      // Rewrites every column, including id, and picks the row with the 14th placeholder. Both id
      // slots get the same value, so the row keeps its key.
      protected override fun createQuery(): String = "UPDATE `cold_exposures` SET `id` = ?,`revision` = ?,`type` = ?,`startedAtMs` = ?,`zoneId` = ?,`elapsedMs` = ?,`temperatureC` = ?,`notes` = ?,`outcome` = ?,`sessionId` = ?,`endedAtMs` = ?,`phaseId` = ?,`attempt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ColdExposureEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.revision)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.startedAtMs)
        statement.bindText(5, entity.zoneId)
        statement.bindLong(6, entity.elapsedMs)
        val _tmpTemperatureC: String? = entity.temperatureC
        if (_tmpTemperatureC == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTemperatureC)
        }
        statement.bindText(8, entity.notes)
        statement.bindText(9, entity.outcome)
        val _tmpSessionId: String? = entity.sessionId
        if (_tmpSessionId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSessionId)
        }
        val _tmpEndedAtMs: Long? = entity.endedAtMs
        if (_tmpEndedAtMs == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpEndedAtMs)
        }
        val _tmpPhaseId: String? = entity.phaseId
        if (_tmpPhaseId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPhaseId)
        }
        val _tmpAttempt: Int? = entity.attempt
        if (_tmpAttempt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpAttempt.toLong())
        }
        // Binds id again for the WHERE clause. An unbound placeholder is NULL in SQLite, and id =
        // NULL is never true, so leaving this out would make every update match no row.
        statement.bindText(14, entity.id)
      }
    })
    this.__upsertAdapterOfSleepRecordEntity = EntityUpsertAdapter<SleepRecordEntity>(object : EntityInsertAdapter<SleepRecordEntity>() {
      // A plain INSERT, so a duplicate key raises the constraint error that EntityUpsertAdapter
      // turns into the UPDATE below. The eight placeholders follow the column list in order.
      protected override fun createQuery(): String = "INSERT INTO `sleep_records` (`id`,`revision`,`bedtimeAtMs`,`wakeAtMs`,`bedtimeZoneId`,`wakeZoneId`,`quality`,`notes`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SleepRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.revision)
        statement.bindLong(3, entity.bedtimeAtMs)
        statement.bindLong(4, entity.wakeAtMs)
        statement.bindText(5, entity.bedtimeZoneId)
        statement.bindText(6, entity.wakeZoneId)
        // quality is the only nullable sleep field. It binds as NULL or as an integer widened from
        // Int.
        val _tmpQuality: Int? = entity.quality
        if (_tmpQuality == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpQuality.toLong())
        }
        statement.bindText(8, entity.notes)
      }
    }, object : EntityDeleteOrUpdateAdapter<SleepRecordEntity>() {
      // Updates all eight columns and matches the row through the 9th placeholder, which is the
      // entity's id.
      protected override fun createQuery(): String = "UPDATE `sleep_records` SET `id` = ?,`revision` = ?,`bedtimeAtMs` = ?,`wakeAtMs` = ?,`bedtimeZoneId` = ?,`wakeZoneId` = ?,`quality` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SleepRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.revision)
        statement.bindLong(3, entity.bedtimeAtMs)
        statement.bindLong(4, entity.wakeAtMs)
        statement.bindText(5, entity.bedtimeZoneId)
        statement.bindText(6, entity.wakeZoneId)
        val _tmpQuality: Int? = entity.quality
        if (_tmpQuality == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpQuality.toLong())
        }
        statement.bindText(8, entity.notes)
        // The second copy of id fills the WHERE placeholder. Without it, no row would match.
        statement.bindText(9, entity.id)
      }
    })
  }

  /**
   * Writes pass isReadOnly=false and inTransaction=true, so the insert commits or rolls back as
   * one unit. A constraint failure from OR ABORT reaches the caller as an exception, and nothing
   * is stored.
   */
  public override suspend fun receipt(value: WaterJournalRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterJournalRequestEntity.insert(_connection, value)
  }

  /**
   * Inserts the cold exposure. If the insert hits a unique conflict, the adapter instead updates
   * every column of the row whose id matches. Both paths run in one write transaction.
   */
  public override suspend fun saveCold(value: ColdExposureEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfColdExposureEntity.upsert(_connection, value)
  }

  /**
   * Inserts the sleep record, or on a unique conflict updates the row with the same id, all inside
   * one write transaction.
   */
  public override suspend fun saveSleep(value: SleepRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSleepRecordEntity.upsert(_connection, value)
  }

  /**
   * Reads at most one row by id on a read-only, non-transactional call. Returns null when no row
   * has this id.
   */
  public override suspend fun cold(id: String): ColdExposureEntity? {
    val _sql: String = "SELECT * FROM cold_exposures WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name once, before stepping, so the column order of SELECT *
        // does not matter. If a column is missing from the table, this throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
        val _columnIndexOfPhaseId: Int = getColumnIndexOrThrow(_stmt, "phaseId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _result: ColdExposureEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpTemperatureC: String?
          if (_stmt.isNull(_columnIndexOfTemperatureC)) {
            _tmpTemperatureC = null
          } else {
            _tmpTemperatureC = _stmt.getText(_columnIndexOfTemperatureC)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpEndedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
            _tmpEndedAtMs = null
          } else {
            _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
          }
          val _tmpPhaseId: String?
          if (_stmt.isNull(_columnIndexOfPhaseId)) {
            _tmpPhaseId = null
          } else {
            _tmpPhaseId = _stmt.getText(_columnIndexOfPhaseId)
          }
          val _tmpAttempt: Int?
          if (_stmt.isNull(_columnIndexOfAttempt)) {
            _tmpAttempt = null
          } else {
            // The value is stored as a 64-bit integer and narrowed with toInt. A value outside Int
            // range wraps: 4294967297 becomes 1.
            _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          }
          // Arguments are positional, so their order must match ColdExposureEntity's constructor
          // parameters, not the column order.
          _result = ColdExposureEntity(_tmpId,_tmpRevision,_tmpType,_tmpStartedAtMs,_tmpZoneId,_tmpElapsedMs,_tmpTemperatureC,_tmpNotes,_tmpOutcome,_tmpSessionId,_tmpEndedAtMs,_tmpPhaseId,_tmpAttempt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reads the sleep record with this id, or null if none exists. It uses the same read-only,
   * non-transactional connection as the cold lookup.
   */
  public override suspend fun sleep(id: String): SleepRecordEntity? {
    val _sql: String = "SELECT * FROM sleep_records WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfBedtimeAtMs: Int = getColumnIndexOrThrow(_stmt, "bedtimeAtMs")
        val _columnIndexOfWakeAtMs: Int = getColumnIndexOrThrow(_stmt, "wakeAtMs")
        val _columnIndexOfBedtimeZoneId: Int = getColumnIndexOrThrow(_stmt, "bedtimeZoneId")
        val _columnIndexOfWakeZoneId: Int = getColumnIndexOrThrow(_stmt, "wakeZoneId")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: SleepRecordEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpBedtimeAtMs: Long
          _tmpBedtimeAtMs = _stmt.getLong(_columnIndexOfBedtimeAtMs)
          val _tmpWakeAtMs: Long
          _tmpWakeAtMs = _stmt.getLong(_columnIndexOfWakeAtMs)
          val _tmpBedtimeZoneId: String
          _tmpBedtimeZoneId = _stmt.getText(_columnIndexOfBedtimeZoneId)
          val _tmpWakeZoneId: String
          _tmpWakeZoneId = _stmt.getText(_columnIndexOfWakeZoneId)
          val _tmpQuality: Int?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            // quality is narrowed from the stored 64-bit integer to Int. A NULL column stays null
            // instead of becoming 0.
            _tmpQuality = _stmt.getLong(_columnIndexOfQuality).toInt()
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _result = SleepRecordEntity(_tmpId,_tmpRevision,_tmpBedtimeAtMs,_tmpWakeAtMs,_tmpBedtimeZoneId,_tmpWakeZoneId,_tmpQuality,_tmpNotes)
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
   * Finds a cold exposure by sessionId, phaseId and attempt together. The query has no ORDER BY,
   * so if several rows share the triple, which one is returned is left to SQLite. Rows with NULL
   * in any of these columns never match, because = against NULL is never true.
   */
  public override suspend fun coldAttempt(
    sessionId: String,
    phaseId: String,
    attempt: Int,
  ): ColdExposureEntity? {
    val _sql: String = "SELECT * FROM cold_exposures WHERE sessionId = ? AND phaseId = ? AND attempt = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in the order they appear in the WHERE clause: 1 is sessionId, 2
        // is phaseId, 3 is attempt.
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, phaseId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attempt.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
        val _columnIndexOfPhaseId: Int = getColumnIndexOrThrow(_stmt, "phaseId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _result: ColdExposureEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpTemperatureC: String?
          if (_stmt.isNull(_columnIndexOfTemperatureC)) {
            _tmpTemperatureC = null
          } else {
            _tmpTemperatureC = _stmt.getText(_columnIndexOfTemperatureC)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpEndedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
            _tmpEndedAtMs = null
          } else {
            _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
          }
          val _tmpPhaseId: String?
          if (_stmt.isNull(_columnIndexOfPhaseId)) {
            _tmpPhaseId = null
          } else {
            _tmpPhaseId = _stmt.getText(_columnIndexOfPhaseId)
          }
          val _tmpAttempt: Int?
          if (_stmt.isNull(_columnIndexOfAttempt)) {
            _tmpAttempt = null
          } else {
            _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          }
          _result = ColdExposureEntity(_tmpId,_tmpRevision,_tmpType,_tmpStartedAtMs,_tmpZoneId,_tmpElapsedMs,_tmpTemperatureC,_tmpNotes,_tmpOutcome,_tmpSessionId,_tmpEndedAtMs,_tmpPhaseId,_tmpAttempt)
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
   * Looks up a request row by token. Returns null when no row has this token.
   */
  public override suspend fun request(token: String): WaterJournalRequestEntity? {
    val _sql: String = "SELECT * FROM water_journal_requests WHERE token = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, token)
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfApplied: Int = getColumnIndexOrThrow(_stmt, "applied")
        val _result: WaterJournalRequestEntity?
        if (_stmt.step()) {
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpApplied: Boolean
          val _tmp: Int
          // applied is read as a number, and any non-zero value maps to true. For example, 1 or 2
          // give true, and only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfApplied).toInt()
          _tmpApplied = _tmp != 0
          _result = WaterJournalRequestEntity(_tmpToken,_tmpFingerprint,_tmpApplied)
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
   * Returns a Flow that runs the count when it is collected, and again each time Room reports
   * cold_exposures as changed. The emitted Int is the current row count, not a number of changes.
   * Nothing runs until a collector subscribes.
   */
  public override fun coldChanges(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM cold_exposures"
    return createFlow(__db, false, arrayOf("cold_exposures")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) is column 0 of its result row. It is read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as coldChanges, for sleep_records. It emits the table's row count on collection
   * and after each change notice for that table.
   */
  public override fun sleepChanges(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sleep_records"
    return createFlow(__db, false, arrayOf("sleep_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit cold exposures, newest first, starting just after a cursor. The cursor is
   * the startedAtMs and id of the last row from the previous page. Pass null for beforeMs to get
   * the first page.
   */
  public override suspend fun coldPage(
    beforeMs: Long?,
    beforeId: String?,
    limit: Int,
  ): List<ColdExposureEntity> {
    // When ?1 IS NULL, every row matches. Otherwise a row qualifies if it started earlier, or
    // started in the same ms with a smaller id. The sort (startedAtMs DESC, id DESC) agrees with
    // that test, so ties never repeat or vanish between pages. Example: rows (1000,b), (1000,a),
    // (900,z) with limit 2. The first page is (1000,b) and (1000,a). Calling again with 1000 and a
    // gives (900,z).
    val _sql: String = "SELECT * FROM cold_exposures WHERE ? IS NULL OR startedAtMs < ? OR (startedAtMs = ? AND id < ?) ORDER BY startedAtMs DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // beforeMs fills placeholders 1, 2 and 3, because each ? is bound separately. All three
        // must carry the same value, or the null test and the cursor comparison would disagree.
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
        // If beforeMs is set but beforeId is null, id < NULL is never true. Rows at exactly
        // beforeMs are then skipped, and only strictly earlier rows come back.
        if (beforeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeId)
        }
        _argIndex = 5
        // SQLite treats a negative LIMIT as no limit. A LIMIT of 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _columnIndexOfTemperatureC: Int = getColumnIndexOrThrow(_stmt, "temperatureC")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfEndedAtMs: Int = getColumnIndexOrThrow(_stmt, "endedAtMs")
        val _columnIndexOfPhaseId: Int = getColumnIndexOrThrow(_stmt, "phaseId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        // Rows are appended in query order, so the list stays newest first. An empty list, never
        // null, comes back when nothing is past the cursor.
        val _result: MutableList<ColdExposureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ColdExposureEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpTemperatureC: String?
          if (_stmt.isNull(_columnIndexOfTemperatureC)) {
            _tmpTemperatureC = null
          } else {
            _tmpTemperatureC = _stmt.getText(_columnIndexOfTemperatureC)
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpEndedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtMs)) {
            _tmpEndedAtMs = null
          } else {
            _tmpEndedAtMs = _stmt.getLong(_columnIndexOfEndedAtMs)
          }
          val _tmpPhaseId: String?
          if (_stmt.isNull(_columnIndexOfPhaseId)) {
            _tmpPhaseId = null
          } else {
            _tmpPhaseId = _stmt.getText(_columnIndexOfPhaseId)
          }
          val _tmpAttempt: Int?
          if (_stmt.isNull(_columnIndexOfAttempt)) {
            _tmpAttempt = null
          } else {
            _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          }
          _item = ColdExposureEntity(_tmpId,_tmpRevision,_tmpType,_tmpStartedAtMs,_tmpZoneId,_tmpElapsedMs,_tmpTemperatureC,_tmpNotes,_tmpOutcome,_tmpSessionId,_tmpEndedAtMs,_tmpPhaseId,_tmpAttempt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages sleep records newest first, the same way coldPage does, using bedtimeAtMs and id as the
   * cursor. Pass null for beforeMs to get the first page.
   */
  public override suspend fun sleepPage(
    beforeMs: Long?,
    beforeId: String?,
    limit: Int,
  ): List<SleepRecordEntity> {
    // The ?1 IS NULL test lets a null beforeMs match all rows. Otherwise a row passes with an
    // earlier bedtime, or the same bedtime and a smaller id. The DESC ordering on both columns
    // keeps pages contiguous.
    val _sql: String = "SELECT * FROM sleep_records WHERE ? IS NULL OR bedtimeAtMs < ? OR (bedtimeAtMs = ? AND id < ?) ORDER BY bedtimeAtMs DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
        if (beforeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeId)
        }
        _argIndex = 5
        // limit is the 5th placeholder. A negative value means no limit in SQLite, and 0 yields an
        // empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfBedtimeAtMs: Int = getColumnIndexOrThrow(_stmt, "bedtimeAtMs")
        val _columnIndexOfWakeAtMs: Int = getColumnIndexOrThrow(_stmt, "wakeAtMs")
        val _columnIndexOfBedtimeZoneId: Int = getColumnIndexOrThrow(_stmt, "bedtimeZoneId")
        val _columnIndexOfWakeZoneId: Int = getColumnIndexOrThrow(_stmt, "wakeZoneId")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<SleepRecordEntity> = mutableListOf()
        // Each step maps one row and appends it. The loop ends when step() returns false after the
        // last row.
        while (_stmt.step()) {
          val _item: SleepRecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpBedtimeAtMs: Long
          _tmpBedtimeAtMs = _stmt.getLong(_columnIndexOfBedtimeAtMs)
          val _tmpWakeAtMs: Long
          _tmpWakeAtMs = _stmt.getLong(_columnIndexOfWakeAtMs)
          val _tmpBedtimeZoneId: String
          _tmpBedtimeZoneId = _stmt.getText(_columnIndexOfBedtimeZoneId)
          val _tmpWakeZoneId: String
          _tmpWakeZoneId = _stmt.getText(_columnIndexOfWakeZoneId)
          val _tmpQuality: Int?
          if (_stmt.isNull(_columnIndexOfQuality)) {
            _tmpQuality = null
          } else {
            _tmpQuality = _stmt.getLong(_columnIndexOfQuality).toInt()
          }
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item = SleepRecordEntity(_tmpId,_tmpRevision,_tmpBedtimeAtMs,_tmpWakeAtMs,_tmpBedtimeZoneId,_tmpWakeZoneId,_tmpQuality,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because no column here needs a type converter: every field binds directly as
   * text or as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
