/*
 * Describes a Room database of ten SQLite tables and hands out three DAOs that share this database
 * instance. Room calls createOpenDelegate when it opens the file. The delegate's createAllTables
 * builds the schema on a fresh file. Its onValidateSchema then checks that every table on disk
 * matches the column, key and index shape declared here. The invalidation tracker and
 * clearAllTables both work from the same ten table names, and each DAO is built lazily on first
 * use. Any change to a table must be made in three places together: its CREATE statement, its
 * validation block and these table lists.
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

/**
 * Concrete FoodDatabase whose overrides supply the schema, the change tracking and the DAO
 * instances that the abstract base asks for.
 */
public class FoodDatabase_Impl : FoodDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to food() still build exactly
   * one FoodDao_Impl, and it is bound to this database.
   */
  private val _foodDao: Lazy<FoodDao> = lazy {
    FoodDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as _foodDao, backing waterJournal().
   */
  private val _waterJournalDao: Lazy<WaterJournalDao> = lazy {
    WaterJournalDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern, backing catalogue().
   */
  private val _foodCatalogueDao: Lazy<FoodCatalogueDao> = lazy {
    FoodCatalogueDao_Impl(this)
  }

  /**
   * Builds the object Room uses to create, open, migrate and validate the database file; each call
   * returns a new anonymous delegate.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version is 4. The first string is the same value that createAllTables writes into
    // room_master_table. If a table definition changes while this string stays the same, the
    // stored value and the constructor argument no longer describe the same schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "fb5e12c09b6fc7766839928201595e70", "fe1188a7d699ce27de0bc25768ca0df7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nutrient amounts are stored as nullable TEXT rather than REAL. A missing value stays
        // NULL instead of becoming 0, and whatever text form the entity converts to is kept
        // unchanged.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meals` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `portion` TEXT NOT NULL, `eatenAtMs` INTEGER NOT NULL, `zoneId` TEXT NOT NULL, `energyKcal` TEXT, `createdAtMs` INTEGER NOT NULL, `proteinG` TEXT, `carbohydrateG` TEXT, `fatG` TEXT, `fibreG` TEXT, `sourceJson` TEXT, PRIMARY KEY(`id`))")
        // A non-unique ascending index on eatenAtMs makes filtering and ordering meals by that
        // timestamp cheaper without limiting duplicates.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meals_eatenAtMs` ON `meals` (`eatenAtMs`)")
        // revision is the only column in the schema with a DEFAULT, here 0. onValidateSchema
        // expects the default string "0" for it, so the two must change together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `water_events` (`id` TEXT NOT NULL, `millilitres` INTEGER NOT NULL, `drankAtMs` INTEGER NOT NULL, `zoneId` TEXT NOT NULL, `revision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_water_events_drankAtMs` ON `water_events` (`drankAtMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `water_additions` (`id` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The id is an INTEGER primary key, so hydration_settings holds one row per id value.
        // dailyTargetMl is the only nullable column in the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hydration_settings` (`id` INTEGER NOT NULL, `firstMl` INTEGER NOT NULL, `secondMl` INTEGER NOT NULL, `thirdMl` INTEGER NOT NULL, `dailyTargetMl` INTEGER, PRIMARY KEY(`id`))")
        // sessionId, endedAtMs, phaseId and attempt are nullable. A row can therefore exist
        // without belonging to a session.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cold_exposures` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `type` TEXT NOT NULL, `startedAtMs` INTEGER NOT NULL, `zoneId` TEXT NOT NULL, `elapsedMs` INTEGER NOT NULL, `temperatureC` TEXT, `notes` TEXT NOT NULL, `outcome` TEXT NOT NULL, `sessionId` TEXT, `endedAtMs` INTEGER, `phaseId` TEXT, `attempt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cold_exposures_startedAtMs` ON `cold_exposures` (`startedAtMs`)")
        // SQLite treats NULLs as distinct in a unique index. Two rows with ("s", "p", 1) conflict,
        // but two rows with ("s", "p", NULL) do not. Uniqueness is only enforced when all three
        // columns are set.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cold_exposures_sessionId_phaseId_attempt` ON `cold_exposures` (`sessionId`, `phaseId`, `attempt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sleep_records` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `bedtimeAtMs` INTEGER NOT NULL, `wakeAtMs` INTEGER NOT NULL, `bedtimeZoneId` TEXT NOT NULL, `wakeZoneId` TEXT NOT NULL, `quality` INTEGER, `notes` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sleep_records_bedtimeAtMs` ON `sleep_records` (`bedtimeAtMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `water_journal_requests` (`token` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `applied` INTEGER NOT NULL, PRIMARY KEY(`token`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `food_items` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `revision` INTEGER NOT NULL, `name` TEXT NOT NULL, `favourite` INTEGER NOT NULL, `removedAtMs` INTEGER, `updatedAtMs` INTEGER NOT NULL, `lastUsedAtMs` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_food_items_kind` ON `food_items` (`kind`)")
        // The composite key (id, revision) lets one id keep many rows. Inserting ("a", 1) and
        // ("a", 2) succeeds, but a second ("a", 1) violates the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `food_item_revisions` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `kind` TEXT NOT NULL, `json` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`, `revision`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `food_requests` (`requestId` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, PRIMARY KEY(`requestId`))")
        // Room's bookkeeping table. It is created here alongside the data tables but is not
        // dropped by dropAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, so rerunning createAllTables
        // overwrites the stored hash instead of adding rows.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fb5e12c09b6fc7766839928201595e70')")
      }

      // Drops only the ten data tables. SQLite removes a table's indices with it, so no DROP INDEX
      // is needed. room_master_table survives and is overwritten by the next createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `meals`")
        connection.execSQL("DROP TABLE IF EXISTS `water_events`")
        connection.execSQL("DROP TABLE IF EXISTS `water_additions`")
        connection.execSQL("DROP TABLE IF EXISTS `hydration_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `cold_exposures`")
        connection.execSQL("DROP TABLE IF EXISTS `sleep_records`")
        connection.execSQL("DROP TABLE IF EXISTS `water_journal_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `food_items`")
        connection.execSQL("DROP TABLE IF EXISTS `food_item_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `food_requests`")
      }

      // Nothing runs after table creation, so a new database starts with every table empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Binds the invalidation tracker to the opened connection so that writes to the ten tracked
      // tables can notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs on the connection before migrations are applied, removing FTS sync triggers that
      // could otherwise interfere with table rewrites.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the ten tables in a fixed order. Each block builds the expected TableInfo, reads
      // the real one from the connection and compares them. The first mismatch returns failure at
      // once with an Expected/Found message, so later tables are not checked. Success is returned
      // only after all ten match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMeals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, NOT NULL, position in the primary key (1 is the
        // first key column, 0 means not part of the key), default value and origin.
        _columnsMeals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("portion", TableInfo.Column("portion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("eatenAtMs", TableInfo.Column("eatenAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("zoneId", TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the nullable energyKcal column in the CREATE statement. Making the
        // column NOT NULL on one side only would fail validation.
        _columnsMeals.put("energyKcal", TableInfo.Column("energyKcal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("proteinG", TableInfo.Column("proteinG", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("carbohydrateG", TableInfo.Column("carbohydrateG", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("fatG", TableInfo.Column("fatG", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("fibreG", TableInfo.Column("fibreG", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No table declares foreign keys, so every foreign-key set in this method stays empty and
        // is compared as empty.
        val _foreignKeysMeals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeals: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. Name, columns and order
        // must match the CREATE INDEX for meals exactly.
        _indicesMeals.add(TableInfo.Index("index_meals_eatenAtMs", false, listOf("eatenAtMs"),
            listOf("ASC")))
        val _infoMeals: TableInfo = TableInfo("meals", _columnsMeals, _foreignKeysMeals, _indicesMeals)
        // Reads the columns, foreign keys and indices that actually exist in the file for "meals",
        // which are then compared field by field.
        val _existingMeals: TableInfo = read(connection, "meals")
        // Any difference makes the two TableInfo values unequal, for example a changed type,
        // nullability, key position, default or index. Equality is therefore all or nothing per
        // table.
        if (_infoMeals != _existingMeals) {
          // The message names the table and its entity class, then prints the expected and found
          // TableInfo, each on its own line after trimMargin removes the leading bars.
          return RoomOpenDelegate.ValidationResult(false, """
              |meals(example.z4.data.MealEntity).
              | Expected:
              |""".trimMargin() + _infoMeals + """
              |
              | Found:
              |""".trimMargin() + _existingMeals)
        }
        val _columnsWaterEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaterEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEvents.put("millilitres", TableInfo.Column("millilitres", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEvents.put("drankAtMs", TableInfo.Column("drankAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterEvents.put("zoneId", TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "0" mirrors DEFAULT 0 in the CREATE statement. Passing null here would
        // report a mismatch against any database that was built with that default.
        _columnsWaterEvents.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaterEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWaterEvents.add(TableInfo.Index("index_water_events_drankAtMs", false,
            listOf("drankAtMs"), listOf("ASC")))
        val _infoWaterEvents: TableInfo = TableInfo("water_events", _columnsWaterEvents,
            _foreignKeysWaterEvents, _indicesWaterEvents)
        val _existingWaterEvents: TableInfo = read(connection, "water_events")
        if (_infoWaterEvents != _existingWaterEvents) {
          return RoomOpenDelegate.ValidationResult(false, """
              |water_events(example.z4.data.WaterEntity).
              | Expected:
              |""".trimMargin() + _infoWaterEvents + """
              |
              | Found:
              |""".trimMargin() + _existingWaterEvents)
        }
        val _columnsWaterAdditions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaterAdditions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterAdditions.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaterAdditions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterAdditions: MutableSet<TableInfo.Index> = mutableSetOf()
        // water_additions has no indices, so an empty index set is expected. An index added to the
        // file without a matching entry here would fail validation.
        val _infoWaterAdditions: TableInfo = TableInfo("water_additions", _columnsWaterAdditions,
            _foreignKeysWaterAdditions, _indicesWaterAdditions)
        val _existingWaterAdditions: TableInfo = read(connection, "water_additions")
        if (_infoWaterAdditions != _existingWaterAdditions) {
          return RoomOpenDelegate.ValidationResult(false, """
              |water_additions(example.z4.data.WaterAdditionEntity).
              | Expected:
              |""".trimMargin() + _infoWaterAdditions + """
              |
              | Found:
              |""".trimMargin() + _existingWaterAdditions)
        }
        val _columnsHydrationSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The INTEGER id with key position 1 is the whole primary key of hydration_settings.
        _columnsHydrationSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHydrationSettings.put("firstMl", TableInfo.Column("firstMl", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHydrationSettings.put("secondMl", TableInfo.Column("secondMl", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHydrationSettings.put("thirdMl", TableInfo.Column("thirdMl", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHydrationSettings.put("dailyTargetMl", TableInfo.Column("dailyTargetMl", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHydrationSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHydrationSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHydrationSettings: TableInfo = TableInfo("hydration_settings",
            _columnsHydrationSettings, _foreignKeysHydrationSettings, _indicesHydrationSettings)
        val _existingHydrationSettings: TableInfo = read(connection, "hydration_settings")
        if (_infoHydrationSettings != _existingHydrationSettings) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hydration_settings(example.z4.data.HydrationSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoHydrationSettings + """
              |
              | Found:
              |""".trimMargin() + _existingHydrationSettings)
        }
        val _columnsColdExposures: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsColdExposures.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("startedAtMs", TableInfo.Column("startedAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("zoneId", TableInfo.Column("zoneId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("elapsedMs", TableInfo.Column("elapsedMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("temperatureC", TableInfo.Column("temperatureC", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("endedAtMs", TableInfo.Column("endedAtMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("phaseId", TableInfo.Column("phaseId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsColdExposures.put("attempt", TableInfo.Column("attempt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysColdExposures: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesColdExposures: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesColdExposures.add(TableInfo.Index("index_cold_exposures_startedAtMs", false,
            listOf("startedAtMs"), listOf("ASC")))
        // The unique flag true and the three ASC orders mirror the CREATE UNIQUE INDEX. The column
        // order sessionId, phaseId, attempt must also match.
        _indicesColdExposures.add(TableInfo.Index("index_cold_exposures_sessionId_phaseId_attempt", true,
            listOf("sessionId", "phaseId", "attempt"), listOf("ASC", "ASC", "ASC")))
        val _infoColdExposures: TableInfo = TableInfo("cold_exposures", _columnsColdExposures,
            _foreignKeysColdExposures, _indicesColdExposures)
        val _existingColdExposures: TableInfo = read(connection, "cold_exposures")
        if (_infoColdExposures != _existingColdExposures) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cold_exposures(example.z4.data.ColdExposureEntity).
              | Expected:
              |""".trimMargin() + _infoColdExposures + """
              |
              | Found:
              |""".trimMargin() + _existingColdExposures)
        }
        val _columnsSleepRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSleepRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("bedtimeAtMs", TableInfo.Column("bedtimeAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("wakeAtMs", TableInfo.Column("wakeAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("bedtimeZoneId", TableInfo.Column("bedtimeZoneId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("wakeZoneId", TableInfo.Column("wakeZoneId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("quality", TableInfo.Column("quality", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSleepRecords.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSleepRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSleepRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Matches the single bedtimeAtMs index. sleep_records has no index on wakeAtMs, so none is
        // expected.
        _indicesSleepRecords.add(TableInfo.Index("index_sleep_records_bedtimeAtMs", false,
            listOf("bedtimeAtMs"), listOf("ASC")))
        val _infoSleepRecords: TableInfo = TableInfo("sleep_records", _columnsSleepRecords,
            _foreignKeysSleepRecords, _indicesSleepRecords)
        val _existingSleepRecords: TableInfo = read(connection, "sleep_records")
        if (_infoSleepRecords != _existingSleepRecords) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sleep_records(example.z4.data.SleepRecordEntity).
              | Expected:
              |""".trimMargin() + _infoSleepRecords + """
              |
              | Found:
              |""".trimMargin() + _existingSleepRecords)
        }
        val _columnsWaterJournalRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaterJournalRequests.put("token", TableInfo.Column("token", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterJournalRequests.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // applied is a NOT NULL INTEGER, so every request row must carry a value for it.
        _columnsWaterJournalRequests.put("applied", TableInfo.Column("applied", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaterJournalRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterJournalRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWaterJournalRequests: TableInfo = TableInfo("water_journal_requests",
            _columnsWaterJournalRequests, _foreignKeysWaterJournalRequests, _indicesWaterJournalRequests)
        val _existingWaterJournalRequests: TableInfo = read(connection, "water_journal_requests")
        if (_infoWaterJournalRequests != _existingWaterJournalRequests) {
          return RoomOpenDelegate.ValidationResult(false, """
              |water_journal_requests(example.z4.data.WaterJournalRequestEntity).
              | Expected:
              |""".trimMargin() + _infoWaterJournalRequests + """
              |
              | Found:
              |""".trimMargin() + _existingWaterJournalRequests)
        }
        val _columnsFoodItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFoodItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("favourite", TableInfo.Column("favourite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("removedAtMs", TableInfo.Column("removedAtMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("lastUsedAtMs", TableInfo.Column("lastUsedAtMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFoodItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFoodItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Only kind is indexed in food_items. The timestamp columns removedAtMs, updatedAtMs and
        // lastUsedAtMs are expected to have no index.
        _indicesFoodItems.add(TableInfo.Index("index_food_items_kind", false, listOf("kind"),
            listOf("ASC")))
        val _infoFoodItems: TableInfo = TableInfo("food_items", _columnsFoodItems,
            _foreignKeysFoodItems, _indicesFoodItems)
        val _existingFoodItems: TableInfo = read(connection, "food_items")
        if (_infoFoodItems != _existingFoodItems) {
          return RoomOpenDelegate.ValidationResult(false, """
              |food_items(example.z4.data.FoodItemEntity).
              | Expected:
              |""".trimMargin() + _infoFoodItems + """
              |
              | Found:
              |""".trimMargin() + _existingFoodItems)
        }
        val _columnsFoodItemRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFoodItemRevisions.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Key position 2 makes revision the second column of the composite key, after id at
        // position 1. This matches PRIMARY KEY(`id`, `revision`), and swapping the positions would
        // fail validation.
        _columnsFoodItemRevisions.put("revision", TableInfo.Column("revision", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItemRevisions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItemRevisions.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItemRevisions.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFoodItemRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFoodItemRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFoodItemRevisions: TableInfo = TableInfo("food_item_revisions",
            _columnsFoodItemRevisions, _foreignKeysFoodItemRevisions, _indicesFoodItemRevisions)
        val _existingFoodItemRevisions: TableInfo = read(connection, "food_item_revisions")
        if (_infoFoodItemRevisions != _existingFoodItemRevisions) {
          return RoomOpenDelegate.ValidationResult(false, """
              |food_item_revisions(example.z4.data.FoodItemRevisionEntity).
              | Expected:
              |""".trimMargin() + _infoFoodItemRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingFoodItemRevisions)
        }
        val _columnsFoodRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFoodRequests.put("requestId", TableInfo.Column("requestId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodRequests.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFoodRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFoodRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFoodRequests: TableInfo = TableInfo("food_requests", _columnsFoodRequests,
            _foreignKeysFoodRequests, _indicesFoodRequests)
        val _existingFoodRequests: TableInfo = read(connection, "food_requests")
        if (_infoFoodRequests != _existingFoodRequests) {
          return RoomOpenDelegate.ValidationResult(false, """
              |food_requests(example.z4.data.FoodRequestEntity).
              | Expected:
              |""".trimMargin() + _infoFoodRequests + """
              |
              | Found:
              |""".trimMargin() + _existingFoodRequests)
        }
        // Reached only when all ten tables matched. A null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are registered, so the tracker watches exactly the ten listed tables
   * by name. A new table must be added to this list for its changes to be observed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meals", "water_events",
        "water_additions", "hydration_settings", "cold_exposures", "sleep_records",
        "water_journal_requests", "food_items", "food_item_revisions", "food_requests")
  }

  /**
   * Empties every data table through the base class. The false flag goes with the fact that every
   * foreign-key set declared in onValidateSchema is empty.
   */
  public override fun clearAllTables() {
    super.performClear(false, "meals", "water_events", "water_additions", "hydration_settings",
        "cold_exposures", "sleep_records", "water_journal_requests", "food_items",
        "food_item_revisions", "food_requests")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check that they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FoodDao::class, FoodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WaterJournalDao::class, WaterJournalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FoodCatalogueDao::class, FoodCatalogueDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns a fresh, empty set, because no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a new empty list, so Room receives no automatic migrations from this class.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds FoodDao_Impl, and every later call returns that same instance.
   */
  public override fun food(): FoodDao = _foodDao.value

  public override fun waterJournal(): WaterJournalDao = _waterJournalDao.value

  public override fun catalogue(): FoodCatalogueDao = _foodCatalogueDao.value
}
