/*
 * Implements SavedMoveDao on PracticeDatabase by hand, against the saved_move_setups,
 * pending_saved_move and preserved_pending_moves tables that PracticeDatabase_Impl creates. Writes
 * go through insert and update adapters built once in init; reads prepare a statement on the
 * connection Room lends, bind by 1-based position, step the rows into entities and close the
 * statement in a finally block. observe re-runs its query whenever saved_move_setups changes.
 */
package example.z4.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class SavedMoveDao_Impl(
    __db: RoomDatabase,
) : SavedMoveDao {
    private val __db: RoomDatabase = __db

    /**
     * INSERT OR ABORT, so a second setup under an existing id throws instead of replacing it.
     */
    private val __insertAdapterOfSavedMoveEntity = object : EntityInsertAdapter<SavedMoveEntity>() {
        override fun createQuery(): String = "INSERT OR ABORT INTO `saved_move_setups` (`id`,`name`,`planJson`,`favorite`,`archived`,`revision`,`createdAtMs`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: SavedMoveEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            statement.bindText(3, entity.planJson)
            statement.bindLong(4, entity.favorite.toLong())
            statement.bindLong(5, entity.archived.toLong())
            statement.bindLong(6, entity.revision)
            statement.bindLong(7, entity.createdAtMs)
        }
    }

    /**
     * Rewrites every column of the row with the entity's id; the id is bound again for the WHERE
     * key, so the row never moves.
     */
    private val __updateAdapterOfSavedMoveEntity = object : EntityDeleteOrUpdateAdapter<SavedMoveEntity>() {
        override fun createQuery(): String = "UPDATE `saved_move_setups` SET `id` = ?,`name` = ?,`planJson` = ?,`favorite` = ?,`archived` = ?,`revision` = ?,`createdAtMs` = ? WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: SavedMoveEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.name)
            statement.bindText(3, entity.planJson)
            statement.bindLong(4, entity.favorite.toLong())
            statement.bindLong(5, entity.archived.toLong())
            statement.bindLong(6, entity.revision)
            statement.bindLong(7, entity.createdAtMs)
            statement.bindText(8, entity.id)
        }
    }

    /**
     * INSERT OR ABORT on the slot key, so a second pending row under the same slot throws.
     */
    private val __insertAdapterOfPendingSavedMoveEntity = object : EntityInsertAdapter<PendingSavedMoveEntity>() {
        override fun createQuery(): String = "INSERT OR ABORT INTO `pending_saved_move` (`slot`,`id`,`name`,`planJson`,`createdAtMs`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: PendingSavedMoveEntity) {
            statement.bindLong(1, entity.slot.toLong())
            statement.bindText(2, entity.id)
            statement.bindText(3, entity.name)
            statement.bindText(4, entity.planJson)
            statement.bindLong(5, entity.createdAtMs)
        }
    }

    /**
     * INSERT OR ABORT on the fingerprint key, so an earlier preserved copy is never overwritten.
     */
    private val __insertAdapterOfPreservedPendingMoveEntity = object : EntityInsertAdapter<PreservedPendingMoveEntity>() {
        override fun createQuery(): String = "INSERT OR ABORT INTO `preserved_pending_moves` (`fingerprint`,`originalSlot`,`originalId`,`originalName`,`originalPlanJson`,`originalCreatedAtMs`) VALUES (?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: PreservedPendingMoveEntity) {
            statement.bindText(1, entity.fingerprint)
            statement.bindLong(2, entity.originalSlot.toLong())
            statement.bindText(3, entity.originalId)
            statement.bindText(4, entity.originalName)
            statement.bindText(5, entity.originalPlanJson)
            statement.bindLong(6, entity.originalCreatedAtMs)
        }
    }

    /** Inserts a new setup as a write transaction. */
    override suspend fun insert(value: SavedMoveEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSavedMoveEntity.insert(_connection, value)
    }

    /** Overwrites the setup with the same id; an unknown id changes nothing. */
    override suspend fun update(value: SavedMoveEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfSavedMoveEntity.handle(_connection, value)
    }

    /** The setup with this id, archived or not, or null. */
    override suspend fun find(id: String): SavedMoveEntity? {
        val _sql = "SELECT * FROM saved_move_setups WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                if (_stmt.step()) readSavedMove(_stmt) else null
            } finally {
                _stmt.close()
            }
        }
    }

    /** Parks the single pending create. */
    override suspend fun insertPending(value: PendingSavedMoveEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPendingSavedMoveEntity.insert(_connection, value)
    }

    /** Keeps an unreadable pending create under its fingerprint. */
    override suspend fun insertPreserved(value: PreservedPendingMoveEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPreservedPendingMoveEntity.insert(_connection, value)
    }

    /**
     * The first pending row by slot, whatever its slot, so a row under a wrong slot still comes
     * back and fails the store's decode instead of staying hidden.
     */
    override suspend fun pending(): PendingSavedMoveEntity? {
        val _sql = "SELECT * FROM pending_saved_move ORDER BY slot LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                if (_stmt.step()) {
                    PendingSavedMoveEntity(
                        _stmt.getLong(_columnIndexOfSlot).toInt(),
                        _stmt.getText(_columnIndexOfId),
                        _stmt.getText(_columnIndexOfName),
                        _stmt.getText(_columnIndexOfPlanJson),
                        _stmt.getLong(_columnIndexOfCreatedAtMs),
                    )
                } else {
                    null
                }
            } finally {
                _stmt.close()
            }
        }
    }

    /** Deletes the pending row with this id; no row is no error. */
    override suspend fun clearPending(id: String) {
        val _sql = "DELETE FROM pending_saved_move WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /** The preserved copy with this fingerprint, or null. */
    override suspend fun preserved(fingerprint: String): PreservedPendingMoveEntity? {
        val _sql = "SELECT * FROM preserved_pending_moves WHERE fingerprint = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, fingerprint)
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                val _columnIndexOfOriginalSlot: Int = getColumnIndexOrThrow(_stmt, "originalSlot")
                val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
                val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
                val _columnIndexOfOriginalPlanJson: Int = getColumnIndexOrThrow(_stmt, "originalPlanJson")
                val _columnIndexOfOriginalCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "originalCreatedAtMs")
                if (_stmt.step()) {
                    PreservedPendingMoveEntity(
                        _stmt.getText(_columnIndexOfFingerprint),
                        _stmt.getLong(_columnIndexOfOriginalSlot).toInt(),
                        _stmt.getText(_columnIndexOfOriginalId),
                        _stmt.getText(_columnIndexOfOriginalName),
                        _stmt.getText(_columnIndexOfOriginalPlanJson),
                        _stmt.getLong(_columnIndexOfOriginalCreatedAtMs),
                    )
                } else {
                    null
                }
            } finally {
                _stmt.close()
            }
        }
    }

    /** Counts the setups that are not archived, the ones the 100 limit covers. */
    override suspend fun count(): Int {
        val _sql = "SELECT COUNT(*) FROM saved_move_setups WHERE archived = 0"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The setups that are not archived, favourites first, then newest first with the id breaking
     * ties; re-emits after every write to saved_move_setups.
     */
    override fun observe(): Flow<List<SavedMoveEntity>> {
        val _sql = "SELECT * FROM saved_move_setups WHERE archived = 0 ORDER BY favorite DESC, createdAtMs DESC, id DESC"
        return createFlow(__db, false, arrayOf("saved_move_setups")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<SavedMoveEntity> = mutableListOf()
                while (_stmt.step()) _result.add(readSavedMove(_stmt))
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One page of archived setups, newest first, strictly after the cursor (createdAtMs, id) when
     * one is given. It returns up to 51 rows: the store shows 50 and offers a next page only when
     * the 51st exists.
     */
    override suspend fun archived(beforeAt: Long?, beforeId: String?): List<SavedMoveEntity> {
        val _sql = "SELECT * FROM saved_move_setups WHERE archived = 1 AND (? IS NULL OR createdAtMs < ? OR (createdAtMs = ? AND id < ?)) ORDER BY createdAtMs DESC, id DESC LIMIT 51"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                for (_argIndex in 1..3) {
                    if (beforeAt == null) _stmt.bindNull(_argIndex) else _stmt.bindLong(_argIndex, beforeAt)
                }
                if (beforeId == null) _stmt.bindNull(4) else _stmt.bindText(4, beforeId)
                val _result: MutableList<SavedMoveEntity> = mutableListOf()
                while (_stmt.step()) _result.add(readSavedMove(_stmt))
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    // Reads the current row of a SELECT * over saved_move_setups.
    private fun readSavedMove(_stmt: SQLiteStatement): SavedMoveEntity = SavedMoveEntity(
        _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
        _stmt.getText(getColumnIndexOrThrow(_stmt, "planJson")),
        _stmt.getLong(getColumnIndexOrThrow(_stmt, "favorite")).toInt(),
        _stmt.getLong(getColumnIndexOrThrow(_stmt, "archived")).toInt(),
        _stmt.getLong(getColumnIndexOrThrow(_stmt, "revision")),
        _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAtMs")),
    )

    companion object {
        /** Every column is a String, Int or Long, so no type converters are needed. */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
