/*
 * Implements RecordingDatabase on Room's runtime. It creates the three tables and their indices on
 * a new file, can drop them, and on every open checks each table on disk against the entity
 * definitions. Validation stops at the first mismatch and reports the expected and found
 * descriptions. The invalidation tracker watches the same three tables, so Flow queries re-run
 * after writes. recordings() builds the DAO lazily, so every caller shares one instance.
 */
package example.z4.mentalization

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Room instantiates this subclass for RecordingDatabase when the builder's build runs.
 */
internal class RecordingDatabase_Impl : RecordingDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so the DAO is built at most once even under
   * concurrent first calls.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must match the @Database version. createAllTables writes the first string into
    // room_master_table, and a different stored value makes Room refuse the open with an integrity
    // error.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "9dfef137564c51198f2cc134dcde9234", "608e33f6265750be74f4320a5c7d480f") {
      // Runs only for a new file; IF NOT EXISTS and OR REPLACE let a repeated run leave existing
      // rows alone.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per id, with favourite stored as INTEGER 0 or 1; lastPlayedAtMs is the only
        // nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `language` TEXT NOT NULL, `category` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `source` TEXT NOT NULL, `fileName` TEXT NOT NULL, `importedAtMs` INTEGER NOT NULL, `favourite` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `lastPlayedAtMs` INTEGER, PRIMARY KEY(`id`))")
        // recordingId, revision, endedAtMs and outcome may be null, and the DAO treats a null
        // endedAtMs as an open listen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `listens` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `recordingId` TEXT, `revision` INTEGER, `title` TEXT NOT NULL, `startedAtMs` INTEGER NOT NULL, `endedAtMs` INTEGER, `listenedMs` INTEGER NOT NULL, `plannedMs` INTEGER NOT NULL, `outcome` TEXT, PRIMARY KEY(`id`))")
        // Serves the DAO's newest-first listen queries; neither index is unique.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_listens_startedAtMs` ON `listens` (`startedAtMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_listens_recordingId` ON `listens` (`recordingId`)")
        // Has the same columns and composite key that MIGRATION_1_2 creates, so an upgraded file
        // and a new one pass the same validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_revisions` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `language` TEXT NOT NULL, `category` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `source` TEXT NOT NULL, `fileName` TEXT NOT NULL, `importedAtMs` INTEGER NOT NULL, `audioRemovedAtMs` INTEGER, PRIMARY KEY(`id`, `revision`))")
        // Room's bookkeeping table, whose row with id 42 holds the identity hash checked on later
        // opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9dfef137564c51198f2cc134dcde9234')")
      }

      // Drops only the entity tables; room_master_table stays, and createAllTables rewrites its
      // row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `listens`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_revisions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on the opened connection so observers hear about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before migrations; none of these three tables
      // uses full-text search.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks recordings, then listens, then recording_revisions, and returns on the first
      // mismatch, so later tables go unchecked. A false result makes Room reject the open.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments: name, SQL type, not-null flag, primary-key position (1 for id, 0 for a
        // non-key column), default value and origin.
        _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("importedAtMs", TableInfo.Column("importedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("favourite", TableInfo.Column("favourite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Not-null is false here to match the column without NOT NULL in the CREATE statement.
        _columnsRecordings.put("lastPlayedAtMs", TableInfo.Column("lastPlayedAtMs", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings,
            _foreignKeysRecordings, _indicesRecordings)
        // read fetches the table's current shape from the connection. equals then compares it with
        // the expected TableInfo, so an added, dropped or changed column fails.
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          // The message names the table and entity class and prints the expected, then the found,
          // description; trimMargin strips each line up to its | margin.
          return RoomOpenDelegate.ValidationResult(false, """
              |recordings(example.z4.mentalization.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """

              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        val _columnsListens: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsListens.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("recordingId", TableInfo.Column("recordingId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("revision", TableInfo.Column("revision", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("startedAtMs", TableInfo.Column("startedAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("endedAtMs", TableInfo.Column("endedAtMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("listenedMs", TableInfo.Column("listenedMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("plannedMs", TableInfo.Column("plannedMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsListens.put("outcome", TableInfo.Column("outcome", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysListens: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesListens: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices are single-column, ascending and non-unique; a missing or renamed index on
        // disk fails validation even when every column matches.
        _indicesListens.add(TableInfo.Index("index_listens_startedAtMs", false, listOf("startedAtMs"),
            listOf("ASC")))
        _indicesListens.add(TableInfo.Index("index_listens_recordingId", false, listOf("recordingId"),
            listOf("ASC")))
        val _infoListens: TableInfo = TableInfo("listens", _columnsListens, _foreignKeysListens,
            _indicesListens)
        val _existingListens: TableInfo = read(connection, "listens")
        if (!_infoListens.equals(_existingListens)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |listens(example.z4.mentalization.ListenEntity).
              | Expected:
              |""".trimMargin() + _infoListens + """

              | Found:
              |""".trimMargin() + _existingListens)
        }
        val _columnsRecordingRevisions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingRevisions.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes revision the second key column, matching PRIMARY KEY(`id`, `revision`);
        // a file keyed in another order fails.
        _columnsRecordingRevisions.put("revision", TableInfo.Column("revision", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingRevisions.put("importedAtMs", TableInfo.Column("importedAtMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable because null means the revision is not marked removed, the condition
        // markAudioRemoved and restoreRevisionAudio test.
        _columnsRecordingRevisions.put("audioRemovedAtMs", TableInfo.Column("audioRemovedAtMs",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingRevisions: TableInfo = TableInfo("recording_revisions",
            _columnsRecordingRevisions, _foreignKeysRecordingRevisions, _indicesRecordingRevisions)
        val _existingRecordingRevisions: TableInfo = read(connection, "recording_revisions")
        if (!_infoRecordingRevisions.equals(_existingRecordingRevisions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recording_revisions(example.z4.mentalization.RecordingRevisionEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingRevisions + """

              | Found:
              |""".trimMargin() + _existingRecordingRevisions)
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow or view tables, so both maps stay empty; writes to the three named tables
   * notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "listens",
        "recording_revisions")
  }

  /**
   * Deletes the rows from all three tables; false tells Room there are no foreign keys, matching
   * the empty foreign-key sets above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "recordings", "listens", "recording_revisions")
  }

  /**
   * Maps the DAO to the type converters its queries need, so Room can check that each one was
   * supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migrations are declared, so this set and the list below stay empty; upgrades come
   * from the migrations given to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the one lazily built DAO, constructing it on the first call.
   */
  public override fun recordings(): RecordingDao = _recordingDao.value
}
