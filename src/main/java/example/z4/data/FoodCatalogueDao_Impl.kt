/*
 * Hand-written Room implementation of FoodCatalogueDao over the food_items, food_item_revisions
 * and food_requests tables that FoodDatabase_Impl creates. Inserts use OR ABORT adapters, so a
 * repeated key fails the write. Updates run as prepared statements and return the number of rows
 * changed. One-shot reads run on a read-only connection, and the two observe queries are Flows
 * that re-run whenever their tables change.
 */
package example.z4.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FoodCatalogueDao over one RoomDatabase; it keeps no connection or statement between
 * calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class FoodCatalogueDao_Impl(
    private val __db: RoomDatabase,
) : FoodCatalogueDao {
    private val __insertAdapterOfFoodItemEntity: EntityInsertAdapter<FoodItemEntity> =
        object : EntityInsertAdapter<FoodItemEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `food_items` (`id`,`kind`,`revision`,`name`,`favourite`,`removedAtMs`,`updatedAtMs`,`lastUsedAtMs`) VALUES (?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: FoodItemEntity) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.kind)
                statement.bindLong(3, entity.revision.toLong())
                statement.bindText(4, entity.name)
                statement.bindLong(5, entity.favourite.toLong())
                val _tmpRemovedAtMs: Long? = entity.removedAtMs
                if (_tmpRemovedAtMs == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpRemovedAtMs)
                }
                statement.bindLong(7, entity.updatedAtMs)
                val _tmpLastUsedAtMs: Long? = entity.lastUsedAtMs
                if (_tmpLastUsedAtMs == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpLastUsedAtMs)
                }
            }
        }

    private val __insertAdapterOfFoodItemRevisionEntity: EntityInsertAdapter<FoodItemRevisionEntity> =
        object : EntityInsertAdapter<FoodItemRevisionEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `food_item_revisions` (`id`,`revision`,`kind`,`json`,`createdAtMs`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: FoodItemRevisionEntity) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.revision.toLong())
                statement.bindText(3, entity.kind)
                statement.bindText(4, entity.json)
                statement.bindLong(5, entity.createdAtMs)
            }
        }

    private val __insertAdapterOfFoodRequestEntity: EntityInsertAdapter<FoodRequestEntity> =
        object : EntityInsertAdapter<FoodRequestEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `food_requests` (`requestId`,`fingerprint`) VALUES (?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: FoodRequestEntity) {
                statement.bindText(1, entity.requestId)
                statement.bindText(2, entity.fingerprint)
            }
        }

    /** Inserts a new item row; an existing id fails the write. */
    public override suspend fun insertItem(value: FoodItemEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfFoodItemEntity.insert(_connection, value)
        }

    /** Inserts one revision; an existing (id, revision) pair fails the write. */
    public override suspend fun insertRevision(value: FoodItemRevisionEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfFoodItemRevisionEntity.insert(_connection, value)
        }

    /** Inserts a request receipt; a repeated request id fails the write. */
    public override suspend fun insertRequest(value: FoodRequestEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfFoodRequestEntity.insert(_connection, value)
        }

    /** Moves the item to revision only while it is still at expected; returns the rows changed. */
    public override suspend fun updateItem(
        id: String,
        expected: Int,
        revision: Int,
        name: String,
        now: Long,
    ): Int = change("UPDATE food_items SET revision=?,name=?,updatedAtMs=? WHERE id=? AND revision=?") { _stmt ->
        _stmt.bindLong(1, revision.toLong())
        _stmt.bindText(2, name)
        _stmt.bindLong(3, now)
        _stmt.bindText(4, id)
        _stmt.bindLong(5, expected.toLong())
    }

    /** Sets the favourite flag (0 or 1); returns the rows changed. */
    public override suspend fun favourite(id: String, favourite: Int): Int =
        change("UPDATE food_items SET favourite=? WHERE id=?") { _stmt ->
            _stmt.bindLong(1, favourite.toLong())
            _stmt.bindText(2, id)
        }

    /** Marks the item removed at atMs; returns the rows changed. */
    public override suspend fun remove(id: String, atMs: Long): Int =
        change("UPDATE food_items SET removedAtMs=? WHERE id=?") { _stmt ->
            _stmt.bindLong(1, atMs)
            _stmt.bindText(2, id)
        }

    /** Clears the removal mark; returns the rows changed. */
    public override suspend fun restore(id: String): Int =
        change("UPDATE food_items SET removedAtMs=null WHERE id=?") { _stmt ->
            _stmt.bindText(1, id)
        }

    /** Stamps the item as last used at atMs; returns the rows changed. */
    public override suspend fun used(id: String, atMs: Long): Int =
        change("UPDATE food_items SET lastUsedAtMs=? WHERE id=?") { _stmt ->
            _stmt.bindLong(1, atMs)
            _stmt.bindText(2, id)
        }

    /** The item row with this id, removed or not, or null. */
    public override suspend fun item(id: String): FoodItemEntity? {
        val _sql: String = "SELECT * FROM food_items WHERE id=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                readItems(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /** The stored revision (id, revision), or null. */
    public override suspend fun revision(id: String, revision: Int): FoodItemRevisionEntity? {
        val _sql: String = "SELECT * FROM food_item_revisions WHERE id=? AND revision=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                _stmt.bindLong(2, revision.toLong())
                readRevisions(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /** The receipt stored for this request id, or null. */
    public override suspend fun request(id: String): FoodRequestEntity? {
        val _sql: String = "SELECT * FROM food_requests WHERE requestId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
                if (_stmt.step()) {
                    FoodRequestEntity(
                        _stmt.getText(_columnIndexOfRequestId),
                        _stmt.getText(_columnIndexOfFingerprint),
                    )
                } else {
                    null
                }
            } finally {
                _stmt.close()
            }
        }
    }

    /** Live items by name, then id; re-runs on every write to food_items. */
    public override fun observeItems(): Flow<List<FoodItemEntity>> {
        val _sql: String = "SELECT * FROM food_items WHERE removedAtMs IS NULL ORDER BY name ASC, id ASC"
        return createFlow(__db, false, arrayOf("food_items")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readItems(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /** The current revision of each live item; re-runs on writes to either table. */
    public override fun observeCurrentRevisions(): Flow<List<FoodItemRevisionEntity>> {
        val _sql: String =
            "SELECT r.* FROM food_items i JOIN food_item_revisions r ON r.id=i.id AND r.revision=i.revision WHERE i.removedAtMs IS NULL"
        return createFlow(__db, false, arrayOf("food_items", "food_item_revisions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                readRevisions(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    // Runs one UPDATE on a writable connection in a transaction and returns SQLite's change
    // count, read on the same connection right after the statement.
    private suspend fun change(sql: String, bind: (SQLiteStatement) -> Unit): Int =
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                bind(_stmt)
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }

    private fun readItems(_stmt: SQLiteStatement): List<FoodItemEntity> {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFavourite: Int = getColumnIndexOrThrow(_stmt, "favourite")
        val _columnIndexOfRemovedAtMs: Int = getColumnIndexOrThrow(_stmt, "removedAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfLastUsedAtMs: Int = getColumnIndexOrThrow(_stmt, "lastUsedAtMs")
        val _result: MutableList<FoodItemEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                FoodItemEntity(
                    id = _stmt.getText(_columnIndexOfId),
                    kind = _stmt.getText(_columnIndexOfKind),
                    revision = _stmt.getLong(_columnIndexOfRevision).toInt(),
                    name = _stmt.getText(_columnIndexOfName),
                    favourite = _stmt.getLong(_columnIndexOfFavourite).toInt(),
                    removedAtMs = if (_stmt.isNull(_columnIndexOfRemovedAtMs)) null else _stmt.getLong(_columnIndexOfRemovedAtMs),
                    updatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs),
                    lastUsedAtMs = if (_stmt.isNull(_columnIndexOfLastUsedAtMs)) null else _stmt.getLong(_columnIndexOfLastUsedAtMs),
                ),
            )
        }
        return _result
    }

    private fun readRevisions(_stmt: SQLiteStatement): List<FoodItemRevisionEntity> {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<FoodItemRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                FoodItemRevisionEntity(
                    id = _stmt.getText(_columnIndexOfId),
                    revision = _stmt.getLong(_columnIndexOfRevision).toInt(),
                    kind = _stmt.getText(_columnIndexOfKind),
                    json = _stmt.getText(_columnIndexOfJson),
                    createdAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs),
                ),
            )
        }
        return _result
    }

    /**
     * Every column maps directly to String, Long or Int, so this DAO needs no type converters.
     */
    public companion object {
        /** The converter classes this DAO needs: none. */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
