/*
 * Implements PracticeDao on a Room database, storing practice sessions, their events, recorded
 * conflicts and a single active-session pointer. Writes go through insert and upsert adapters that
 * are built once in init and reused by every call; each adapter binds entity fields to numbered
 * SQL placeholders. Reads prepare a statement on the connection Room supplies, bind arguments,
 * step through the rows into entity objects, and close the statement in a finally block. Suspend
 * methods run through performSuspending, either read-only or as a write transaction, while the two
 * observe methods return Flows that re-run their query whenever their table changes.
 */
package example.z4.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PracticeDao_Impl(
  __db: RoomDatabase,
) : PracticeDao {
  /**
   * The one database every adapter and query in this class runs against; it is set only in init.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR IGNORE, so an event that conflicts with an existing row on a unique key is
   * dropped with no error, and insertEvent still returns normally.
   */
  private val __insertAdapterOfPracticeEventEntity: EntityInsertAdapter<PracticeEventEntity>

  /**
   * Uses INSERT OR ABORT, so a conflicting row throws out of insertConflict and the statement's
   * changes are rolled back instead of being skipped.
   */
  private val __insertAdapterOfPracticeConflictEntity: EntityInsertAdapter<PracticeConflictEntity>

  /**
   * Upsert first tries the plain INSERT below; if that fails on a uniqueness conflict, it runs the
   * UPDATE keyed by sessionId instead.
   */
  private val __upsertAdapterOfPracticeEntity: EntityUpsertAdapter<PracticeEntity>

  /**
   * Same insert-then-update scheme as the session adapter, keyed by slot.
   */
  private val __upsertAdapterOfActivePracticeEntity: EntityUpsertAdapter<ActivePracticeEntity>
  init {
    this.__db = __db
    // Placeholders are numbered from 1 and must follow the column order in the INSERT text;
    // binding a field to the wrong index silently stores it in the wrong column.
    this.__insertAdapterOfPracticeEventEntity = object : EntityInsertAdapter<PracticeEventEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `practice_events` (`sessionId`,`revision`,`kind`,`status`,`phaseIndex`,`phaseElapsedMs`,`occurredAtMs`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PracticeEventEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindLong(2, entity.revision)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.status)
        // The entity keeps phaseIndex as an Int, while SQLite integers are bound as Long, so it is
        // widened here and narrowed again on read.
        statement.bindLong(5, entity.phaseIndex.toLong())
        statement.bindLong(6, entity.phaseElapsedMs)
        statement.bindLong(7, entity.occurredAtMs)
      }
    }
    this.__insertAdapterOfPracticeConflictEntity = object : EntityInsertAdapter<PracticeConflictEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `practice_conflicts` (`recoveryId`,`sessionId`,`writesJson`,`latestJson`,`createdAtMs`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PracticeConflictEntity) {
        statement.bindText(1, entity.recoveryId)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.writesJson)
        statement.bindText(4, entity.latestJson)
        statement.bindLong(5, entity.createdAtMs)
      }
    }
    this.__upsertAdapterOfPracticeEntity = EntityUpsertAdapter<PracticeEntity>(object : EntityInsertAdapter<PracticeEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `practice_sessions` (`sessionId`,`checkpointJson`,`revision`,`status`,`startedAtMs`,`zoneId`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PracticeEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.checkpointJson)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.startedAtMs)
        statement.bindText(6, entity.zoneId)
        statement.bindLong(7, entity.updatedAtMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<PracticeEntity>() {
      // The SET list rewrites sessionId as well, so the key is bound twice: once as the new value
      // and once for the WHERE clause. Both come from the same field, so an update never moves a
      // row to a different key.
      protected override fun createQuery(): String = "UPDATE `practice_sessions` SET `sessionId` = ?,`checkpointJson` = ?,`revision` = ?,`status` = ?,`startedAtMs` = ?,`zoneId` = ?,`updatedAtMs` = ? WHERE `sessionId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PracticeEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.checkpointJson)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.startedAtMs)
        statement.bindText(6, entity.zoneId)
        statement.bindLong(7, entity.updatedAtMs)
        statement.bindText(8, entity.sessionId)
      }
    })
    this.__upsertAdapterOfActivePracticeEntity = EntityUpsertAdapter<ActivePracticeEntity>(object : EntityInsertAdapter<ActivePracticeEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `active_practice` (`slot`,`sessionId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ActivePracticeEntity) {
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.sessionId)
      }
    }, object : EntityDeleteOrUpdateAdapter<ActivePracticeEntity>() {
      // Slot is bound both as the new value and as the WHERE key; since they are equal, the row
      // stays in its slot and only sessionId changes.
      protected override fun createQuery(): String = "UPDATE `active_practice` SET `slot` = ?,`sessionId` = ? WHERE `slot` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ActivePracticeEntity) {
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.slot.toLong())
      }
    })
  }

  /**
   * The flags passed are read-only false and in-transaction true, so the insert runs as a write
   * inside a transaction. The same holds for the three write methods below.
   */
  public override suspend fun insertEvent(value: PracticeEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPracticeEventEntity.insert(_connection, value)
  }

  public override suspend fun insertConflict(value: PracticeConflictEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPracticeConflictEntity.insert(_connection, value)
  }

  public override suspend fun upsertSession(value: PracticeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPracticeEntity.upsert(_connection, value)
  }

  public override suspend fun upsertActive(value: ActivePracticeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfActivePracticeEntity.upsert(_connection, value)
  }

  /**
   * Runs read-only and outside a transaction. Only the first matching row is read; if no session
   * has this id, the result is null rather than an exception.
   */
  public override suspend fun find(id: String): PracticeEntity? {
    val _sql: String = "SELECT * FROM practice_sessions WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name in the SELECT * result, once before stepping. A
        // missing column throws here instead of yielding wrong data.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfCheckpointJson: Int = getColumnIndexOrThrow(_stmt, "checkpointJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: PracticeEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpCheckpointJson: String
          _tmpCheckpointJson = _stmt.getText(_columnIndexOfCheckpointJson)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = PracticeEntity(_tmpSessionId,_tmpCheckpointJson,_tmpRevision,_tmpStatus,_tmpStartedAtMs,_tmpZoneId,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or the constructor throws
        // partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * The active session lives in a single row with the fixed slot 1, so this returns that row or
   * null when no session is marked active.
   */
  public override suspend fun active(): ActivePracticeEntity? {
    val _sql: String = "SELECT * FROM active_practice WHERE slot = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _result: ActivePracticeEntity?
        if (_stmt.step()) {
          val _tmpSlot: Int
          // Integers come back as Long and are narrowed to match the entity's Int slot.
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          _result = ActivePracticeEntity(_tmpSlot,_tmpSessionId)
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
   * The Flow runs the query once on collection and again after every write that touches
   * practice_sessions, emitting the whole list each time. It returns at most 100 sessions, newest
   * start time first.
   */
  public override fun observeRecent(): Flow<List<PracticeEntity>> {
    // sessionId DESC breaks ties so the order stays stable: two sessions both started at 5000 with
    // ids "a" and "b" list "b" before "a".
    val _sql: String = "SELECT * FROM practice_sessions ORDER BY startedAtMs DESC, sessionId DESC LIMIT 100"
    return createFlow(__db, false, arrayOf("practice_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfCheckpointJson: Int = getColumnIndexOrThrow(_stmt, "checkpointJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<PracticeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PracticeEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpCheckpointJson: String
          _tmpCheckpointJson = _stmt.getText(_columnIndexOfCheckpointJson)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAtMs: Long
          _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = PracticeEntity(_tmpSessionId,_tmpCheckpointJson,_tmpRevision,_tmpStatus,_tmpStartedAtMs,_tmpZoneId,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only rows whose sessionId matches exactly; an unknown id gives 0.
   */
  public override suspend fun eventCount(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM practice_events WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          // COUNT(*) yields one unnamed column, read by position 0. For an id with no events it
          // still returns one row holding 0, so the else branch is reached only if no row comes
          // back at all.
          _result = _stmt.getLong(0).toInt()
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
   * Finds one conflict by recoveryId, or null when none exists. Unlike the summary stream below,
   * it includes writesJson.
   */
  public override suspend fun conflict(id: String): PracticeConflictEntity? {
    val _sql: String = "SELECT * FROM practice_conflicts WHERE recoveryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRecoveryId: Int = getColumnIndexOrThrow(_stmt, "recoveryId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWritesJson: Int = getColumnIndexOrThrow(_stmt, "writesJson")
        val _columnIndexOfLatestJson: Int = getColumnIndexOrThrow(_stmt, "latestJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: PracticeConflictEntity?
        if (_stmt.step()) {
          val _tmpRecoveryId: String
          _tmpRecoveryId = _stmt.getText(_columnIndexOfRecoveryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWritesJson: String
          _tmpWritesJson = _stmt.getText(_columnIndexOfWritesJson)
          val _tmpLatestJson: String
          _tmpLatestJson = _stmt.getText(_columnIndexOfLatestJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _result = PracticeConflictEntity(_tmpRecoveryId,_tmpSessionId,_tmpWritesJson,_tmpLatestJson,_tmpCreatedAtMs)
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
   * Emits a fresh list of up to 100 conflict summaries each time practice_conflicts changes,
   * newest createdAtMs first with recoveryId DESC breaking ties. writesJson is left out of both
   * the SELECT and the summary.
   */
  public override fun observeConflicts(): Flow<List<PracticeConflictSummary>> {
    val _sql: String = "SELECT recoveryId, sessionId, latestJson, createdAtMs FROM practice_conflicts ORDER BY createdAtMs DESC, recoveryId DESC LIMIT 100"
    return createFlow(__db, false, arrayOf("practice_conflicts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions follow the explicit SELECT list.
        val _columnIndexOfRecoveryId: Int = 0
        // These indices must stay in step with the column order in the SELECT text above;
        // reordering that list without changing them would swap fields.
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfLatestJson: Int = 2
        val _columnIndexOfCreatedAtMs: Int = 3
        val _result: MutableList<PracticeConflictSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: PracticeConflictSummary
          val _tmpRecoveryId: String
          _tmpRecoveryId = _stmt.getText(_columnIndexOfRecoveryId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpLatestJson: String
          _tmpLatestJson = _stmt.getText(_columnIndexOfLatestJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item = PracticeConflictSummary(_tmpRecoveryId,_tmpSessionId,_tmpLatestJson,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the active pointer only while it still names this session, so if another session has
   * become active since, its row survives. When no row matches, nothing is deleted and no error is
   * raised.
   */
  public override suspend fun clearActive(id: String) {
    val _sql: String = "DELETE FROM active_practice WHERE sessionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE returns no rows, so a single step executes it and the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every mapped column is String, Long or Int, read and bound directly, so no type converters are
   * required and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
