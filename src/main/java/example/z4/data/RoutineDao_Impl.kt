/*
 * Maps the routines table to RoutineEntity rows through SQL run on the Room database passed to the
 * constructor. Each method prepares a statement on the connection Room lends it, binds arguments
 * by 1-based position, steps it, and closes it in a finally block. Writes run in a transaction and
 * report how many rows they changed, so callers can tell success from a missing id or a stale
 * revision. observe streams the whole table and re-queries after every change to it.
 */
package example.z4.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class RoutineDao_Impl(
  __db: RoomDatabase,
) : RoutineDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; its SQL column list and its bind positions
   * must stay in the same order.
   */
  private val __insertAdapterOfRoutineEntity: EntityInsertAdapter<RoutineEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRoutineEntity = object : EntityInsertAdapter<RoutineEntity>() {
      // OR ABORT makes a second row with an existing id fail with a constraint error instead of
      // replacing the stored row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `routines` (`id`,`revision`,`title`,`definitionJson`,`favorite`,`createdAtMs`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoutineEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.revision.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.definitionJson)
        statement.bindLong(5, entity.favorite.toLong())
        statement.bindLong(6, entity.createdAtMs)
        statement.bindLong(7, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a writable transaction; any failure from the insert, such as a duplicate id, reaches
   * the caller.
   */
  public override suspend fun insert(value: RoutineEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRoutineEntity.insert(_connection, value)
  }

  public override fun observe(): Flow<List<RoutineEntity>> {
    // Favorites come first (favorite 1 before 0), then by title, as the declared query says.
    val _sql: String = "SELECT * FROM routines ORDER BY favorite DESC, title"
    // Registered against routines only, so each insert, update, favorite or delete re-runs the
    // whole query and emits a new list.
    return createFlow(__db, false, arrayOf("routines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once per run, before stepping; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDefinitionJson: Int = getColumnIndexOrThrow(_stmt, "definitionJson")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<RoutineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoutineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDefinitionJson: String
          _tmpDefinitionJson = _stmt.getText(_columnIndexOfDefinitionJson)
          val _tmpFavorite: Int
          _tmpFavorite = _stmt.getLong(_columnIndexOfFavorite).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              RoutineEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDefinitionJson,_tmpFavorite,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): RoutineEntity? {
    val _sql: String = "SELECT * FROM routines WHERE id = ?"
    // Read-only and outside a transaction; id is the primary key, so at most one row matches and a
    // single step decides between the entity and null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDefinitionJson: Int = getColumnIndexOrThrow(_stmt, "definitionJson")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: RoutineEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDefinitionJson: String
          _tmpDefinitionJson = _stmt.getText(_columnIndexOfDefinitionJson)
          val _tmpFavorite: Int
          _tmpFavorite = _stmt.getLong(_columnIndexOfFavorite).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result =
              RoutineEntity(_tmpId,_tmpRevision,_tmpTitle,_tmpDefinitionJson,_tmpFavorite,_tmpCreatedAtMs,_tmpUpdatedAtMs)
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
   * Optimistic update: the row changes only while its stored revision still equals expected.
   * Example: stored revision 3, a call with expected 3 and revision 4 returns 1; repeating that
   * call returns 0 because the row now holds 4. An unknown id also returns 0; createdAtMs and
   * favorite stay as they were.
   */
  public override suspend fun update(
    id: String,
    expected: Int,
    revision: Int,
    title: String,
    json: String,
    now: Long,
  ): Int {
    val _sql: String =
        "UPDATE routines SET revision = ?, title = ?, definitionJson = ?, updatedAtMs = ? WHERE id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // SET values take positions 1 to 4 and the WHERE values 5 and 6, following the placeholder
        // order in the SQL.
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, title)
        _argIndex = 3
        _stmt.bindText(_argIndex, json)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _argIndex = 6
        _stmt.bindLong(_argIndex, expected.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets favorite without checking or changing revision or updatedAtMs, so toggling it never makes
   * a later revision-guarded update or delete return 0. Returns 0 when no row has the id.
   */
  public override suspend fun favorite(id: String, favorite: Int): Int {
    val _sql: String = "UPDATE routines SET favorite = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, favorite.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only when the given revision matches the stored one; a stale revision or unknown id
   * returns 0 and leaves the table unchanged.
   */
  public override suspend fun delete(id: String, revision: Int): Int {
    val _sql: String = "DELETE FROM routines WHERE id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a String, Int or Long;
     * RoutineDatabase_Impl reports this list for RoutineDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
