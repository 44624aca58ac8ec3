/*
 * Backs RoutineDatabase with the schema steps Room calls while opening the file: creating and
 * dropping the routines table, checking that an existing table still matches RoutineEntity, and
 * starting change tracking. The invalidation tracker built here watches routines, which lets
 * RoutineDao_Impl.observe re-run after writes. The DAO is created lazily from this instance and
 * shared by every routines() call.
 */
package example.z4.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class RoutineDatabase_Impl : RoutineDatabase() {
  /**
   * Built on first use and kept, so every caller shares one DAO bound to this database.
   */
  private val _routineDao: Lazy<RoutineDao> = lazy {
    RoutineDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match the @Database annotation; the first string is the same value
    // createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "59faa74686e3522e9649d17ff1fd3053", "96a24c5f9feeda5243308889dafbd1d8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and id is the primary key, matching the insert column list and
        // the Column entries checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `routines` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `title` TEXT NOT NULL, `definitionJson` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // OR REPLACE keeps a single row under the fixed key even if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '59faa74686e3522e9649d17ff1fd3053')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `routines`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on the opened connection; without it observe would not emit
        // again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape from the entity and compares it with what the database reports;
      // any difference, such as a column turning nullable or id losing primary key position 1,
      // fails with both shapes in the message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRoutines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("definitionJson", TableInfo.Column("definitionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutines: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoutines: TableInfo = TableInfo("routines", _columnsRoutines, _foreignKeysRoutines,
            _indicesRoutines)
        val _existingRoutines: TableInfo = read(connection, "routines")
        if (!_infoRoutines.equals(_existingRoutines)) {
          return ValidationResult(false, "routines(example.z4.data.RoutineEntity).\n Expected:\n" +
              _infoRoutines + "\n Found:\n" + _existingRoutines)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only routines is tracked; there are no shadow or view tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "routines")
  }

  public override fun clearAllTables() {
    // Removes all routine rows through the base-class helper.
    super.performClear(false, "routines")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // RoutineDao needs no converters, as its companion reports an empty list.
    _typeConvertersMap.put(RoutineDao::class, RoutineDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations exist, so both this set and the list below stay empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun routines(): RoutineDao = _routineDao.value
}
