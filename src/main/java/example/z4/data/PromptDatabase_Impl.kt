/*
 * Defines the SQLite schema for three tables, creates it on a fresh database, checks an existing
 * database against it, and hands out the prompt DAO. Room calls createOpenDelegate to get the
 * object that creates, drops and validates tables. Its onOpen starts the invalidation tracker
 * built by createInvalidationTracker, so observers are told when any of the three tables changes.
 * Table names, columns, defaults and index names are repeated in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, and they must stay identical in
 * all of them or validation fails when the database opens.
 */
package example.z4.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
internal class PromptDatabase_Impl : PromptDatabase() {
  /**
   * The DAO is built on the first call to prompts() and then reused, so every caller shares one
   * instance bound to this database.
   */
  private val _promptDao: Lazy<PromptDao> = lazy {
    PromptDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version is 2, and the first hash string is the same one that createAllTables writes into
    // room_master_table, so a later open can compare the stored value with this one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "919f29aba777efa4042f2da64a08dabf", "366ad88ac93dcf4bd61cdbd393fa0bc0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // revision defaults to 0 here, and onValidateSchema expects the default "0", so changing
        // one without the other makes validation fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prompt_config` (`id` INTEGER NOT NULL, `json` TEXT NOT NULL, `seed` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `revision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // rowId is AUTOINCREMENT, so the database assigns it when an entity arrives with rowId 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prompt_events` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `occurrence` TEXT NOT NULL, `scheduleId` TEXT NOT NULL, `date` TEXT NOT NULL, `atMs` INTEGER NOT NULL, `outcome` TEXT NOT NULL)")
        // The names of these two indexes must match the TableInfo.Index entries in
        // onValidateSchema, because validation compares indexes by name.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prompt_events_occurrence` ON `prompt_events` (`occurrence`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prompt_events_atMs` ON `prompt_events` (`atMs`)")
        // Unlike prompt_config, revision here has no default, and the validation entry for it
        // expects a null default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `preserved_prompt_config` (`archiveId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `originalId` INTEGER NOT NULL, `json` TEXT NOT NULL, `seed` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `preservedAtMs` INTEGER NOT NULL)")
        // room_master_table holds the schema identity hash that Room checks on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '919f29aba777efa4042f2da64a08dabf')")
      }

      // Only the three data tables are dropped; room_master_table is kept.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `prompt_config`")
        connection.execSQL("DROP TABLE IF EXISTS `prompt_events`")
        connection.execSQL("DROP TABLE IF EXISTS `preserved_prompt_config`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The invalidation tracker gets the open connection here, before Room reports changes on
        // any of the tracked tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Room's FTS sync triggers are removed before any migration changes the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table's expected columns, foreign keys and indexes are compared with what read()
      // finds in the actual database. The first table that differs ends the check, so a later
      // mismatch is not reported until the earlier one is resolved. Validation succeeds only when
      // all three tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPromptConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, not-null, primary-key position and default value;
        // id has position 1 because it is the only key column, and every other column has 0.
        _columnsPromptConfig.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptConfig.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptConfig.put("seed", TableInfo.Column("seed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptConfig.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptConfig.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPromptConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPromptConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPromptConfig: TableInfo = TableInfo("prompt_config", _columnsPromptConfig, _foreignKeysPromptConfig, _indicesPromptConfig)
        val _existingPromptConfig: TableInfo = read(connection, "prompt_config")
        // On a mismatch, the message lists the expected and found table info, so the difference
        // can be read directly from the failure.
        if (!_infoPromptConfig.equals(_existingPromptConfig)) {
          return RoomOpenDelegate.ValidationResult(false, "prompt_config(example.z4.data.PromptConfigEntity).\n Expected:\n" + _infoPromptConfig + "\n Found:\n" + _existingPromptConfig)
        }
        val _columnsPromptEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPromptEvents.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptEvents.put("occurrence", TableInfo.Column("occurrence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptEvents.put("scheduleId", TableInfo.Column("scheduleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptEvents.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptEvents.put("atMs", TableInfo.Column("atMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromptEvents.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPromptEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPromptEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indexes are non-unique single-column indexes in ascending order, which matches the
        // CREATE INDEX statements above.
        _indicesPromptEvents.add(TableInfo.Index("index_prompt_events_occurrence", false, listOf("occurrence"), listOf("ASC")))
        _indicesPromptEvents.add(TableInfo.Index("index_prompt_events_atMs", false, listOf("atMs"), listOf("ASC")))
        val _infoPromptEvents: TableInfo = TableInfo("prompt_events", _columnsPromptEvents, _foreignKeysPromptEvents, _indicesPromptEvents)
        val _existingPromptEvents: TableInfo = read(connection, "prompt_events")
        if (!_infoPromptEvents.equals(_existingPromptEvents)) {
          return RoomOpenDelegate.ValidationResult(false, "prompt_events(example.z4.data.PromptEventEntity).\n Expected:\n" + _infoPromptEvents + "\n Found:\n" + _existingPromptEvents)
        }
        val _columnsPreservedPromptConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPreservedPromptConfig.put("archiveId", TableInfo.Column("archiveId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("originalId", TableInfo.Column("originalId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("seed", TableInfo.Column("seed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreservedPromptConfig.put("preservedAtMs", TableInfo.Column("preservedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPreservedPromptConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPreservedPromptConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPreservedPromptConfig: TableInfo = TableInfo("preserved_prompt_config", _columnsPreservedPromptConfig, _foreignKeysPreservedPromptConfig, _indicesPreservedPromptConfig)
        val _existingPreservedPromptConfig: TableInfo = read(connection, "preserved_prompt_config")
        if (!_infoPreservedPromptConfig.equals(_existingPreservedPromptConfig)) {
          return RoomOpenDelegate.ValidationResult(false, "preserved_prompt_config(example.z4.data.PreservedPromptConfigEntity).\n Expected:\n" + _infoPreservedPromptConfig + "\n Found:\n" + _existingPreservedPromptConfig)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are registered, so only changes to the three named tables are
   * tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "prompt_config", "prompt_events", "preserved_prompt_config")
  }

  public override fun clearAllTables() {
    // The false flag tells Room there are no foreign keys to handle, which matches the empty
    // foreign-key sets in onValidateSchema. The list of cleared tables must match the ones the
    // tracker observes.
    super.performClear(false, "prompt_config", "prompt_events", "preserved_prompt_config")
  }

  /**
   * The DAO's required type converters are taken from PromptDao_Impl, so Room can check that they
   * are supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PromptDao::class, PromptDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is always empty, so no auto-migration spec classes are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is always empty, so this class contributes no automatic migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO.
   */
  public override fun prompts(): PromptDao = _promptDao.value
}
