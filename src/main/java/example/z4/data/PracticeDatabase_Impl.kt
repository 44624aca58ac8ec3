/*
 * Builds, checks and opens a SQLite schema of seven tables for practice sessions and saved move
 * setups, and hands out the two DAO objects that query it. When a database is opened, the library
 * drives the delegate from createOpenDelegate: createAllTables builds tables and indexes on a file
 * with no schema, onValidateSchema compares each live table with its expected shape, and onOpen
 * turns on foreign keys and attaches the invalidation tracker. That tracker, built in
 * createInvalidationTracker, watches the same seven table names, so writes made through either DAO
 * can notify observers of those tables. Each DAO is created once, on first use, and shares this
 * database instance.
 */
package example.z4.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Extends PracticeDatabase with the schema hooks the base class calls; its only state is the two
 * lazy DAO holders.
 */
class PracticeDatabase_Impl : PracticeDatabase() {
    /**
     * lazy uses synchronized initialization by default, so concurrent first calls to practices()
     * still build only one PracticeDao_Impl, which receives this database for its queries.
     */
    private val practiceDao = lazy {
        PracticeDao_Impl(this)
    }

    /**
     * Same pattern for SavedMoveDao_Impl; nothing is built until savedMoves() is first called.
     */
    private val savedMoveDao = lazy {
        SavedMoveDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument, 5, is the schema version; the second string must equal the value
        // that createAllTables writes into room_master_table, because the stored value is compared
        // with it on open to catch a schema that changed without a version change.
        val openDelegate = object : RoomOpenDelegate(5, "5739bdf6230336621129cc9e50d63ee1", "3b8bf1a9e48bffe3da912df3ddcc5001") {
            // Runs when the file has no schema yet; every statement uses IF NOT EXISTS, so running
            // it again on a partly built file does not fail.
            override fun createAllTables(connection: SQLiteConnection) {
                // practice_sessions is keyed by sessionId, and both active_practice and
                // practice_events point at that column.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `practice_sessions` (`sessionId` TEXT NOT NULL, `checkpointJson` TEXT NOT NULL, `revision` INTEGER NOT NULL, `status` TEXT NOT NULL, `startedAtMs` INTEGER NOT NULL, `zoneId` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))")
                // Non-unique index, so several sessions may share the same startedAtMs value.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_practice_sessions_startedAtMs` ON `practice_sessions` (`startedAtMs`)")
                // One row per slot, each naming one session; with NO ACTION, deleting or rekeying
                // a referenced session fails while foreign keys are enabled (see onOpen) instead
                // of cascading.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `active_practice` (`slot` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, PRIMARY KEY(`slot`), FOREIGN KEY(`sessionId`) REFERENCES `practice_sessions`(`sessionId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
                // The unique index lets a session occupy at most one slot; inserting the same
                // sessionId under a second slot raises a constraint error.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_active_practice_sessionId` ON `active_practice` (`sessionId`)")
                // The composite key (sessionId, revision) allows at most one event per revision of
                // a session; writing the same pair twice conflicts.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `practice_events` (`sessionId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `phaseIndex` INTEGER NOT NULL, `phaseElapsedMs` INTEGER NOT NULL, `occurredAtMs` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `revision`), FOREIGN KEY(`sessionId`) REFERENCES `practice_sessions`(`sessionId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
                // sessionId here has no foreign key, so conflict rows are not tied to an existing
                // practice_sessions row and are not blocked by its deletion.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `practice_conflicts` (`recoveryId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `writesJson` TEXT NOT NULL, `latestJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`recoveryId`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_practice_conflicts_createdAtMs` ON `practice_conflicts` (`createdAtMs`)")
                // favorite and archived are stored as NOT NULL integers, so every row must supply
                // both.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_move_setups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `planJson` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_move_setups_createdAtMs` ON `saved_move_setups` (`createdAtMs`)")
                // pending_saved_move is keyed by slot and has no link to saved_move_setups, so its
                // id need not exist there.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_saved_move` (`slot` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `planJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
                // Keyed by fingerprint, so preserving a second entry with an equal fingerprint
                // conflicts with the first.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `preserved_pending_moves` (`fingerprint` TEXT NOT NULL, `originalSlot` INTEGER NOT NULL, `originalId` TEXT NOT NULL, `originalName` TEXT NOT NULL, `originalPlanJson` TEXT NOT NULL, `originalCreatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`fingerprint`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Because the id is a fixed constant and the statement is INSERT OR REPLACE, the
                // table always ends up with one row holding the same string passed as the
                // delegate's first hash.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5739bdf6230336621129cc9e50d63ee1')")
            }

            // Drops the seven data tables but leaves room_master_table in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `practice_sessions`")
                connection.execSQL("DROP TABLE IF EXISTS `active_practice`")
                connection.execSQL("DROP TABLE IF EXISTS `practice_events`")
                connection.execSQL("DROP TABLE IF EXISTS `practice_conflicts`")
                connection.execSQL("DROP TABLE IF EXISTS `saved_move_setups`")
                connection.execSQL("DROP TABLE IF EXISTS `pending_saved_move`")
                connection.execSQL("DROP TABLE IF EXISTS `preserved_pending_moves`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            // Runs on every open, after creation or migration, before the database is handed to
            // callers.
            override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                // Attaches the tracker from createInvalidationTracker to this connection so later
                // writes to the seven tables can be reported to observers.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes FTS sync triggers before migration; this schema declares no FTS tables,
                // as the empty shadow table map in createInvalidationTracker also shows.
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks tables in a fixed order and returns at the first mismatch, so the message
            // names only that table; if a migration left practice_events without occurredAtMs, the
            // first two tables pass and the result fails with practice_events in its Expected and
            // Found text.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val columnsPracticeSessions = mutableMapOf<String, TableInfo.Column>()
                // Column arguments are name, type affinity, NOT NULL flag, primary key position (1
                // means first key column, 0 means not in the key) and default value, here none.
                columnsPracticeSessions["sessionId"] = TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["checkpointJson"] = TableInfo.Column("checkpointJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["revision"] = TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["startedAtMs"] = TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["zoneId"] = TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeSessions["updatedAtMs"] = TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysPracticeSessions = mutableSetOf<TableInfo.ForeignKey>()
                val indicesPracticeSessions = mutableSetOf<TableInfo.Index>()
                // Name, unique flag, columns and sort order must match the CREATE INDEX in
                // createAllTables exactly or validation fails.
                indicesPracticeSessions.add(TableInfo.Index("index_practice_sessions_startedAtMs", false, listOf("startedAtMs"), listOf("ASC")))
                val infoPracticeSessions = TableInfo("practice_sessions", columnsPracticeSessions, foreignKeysPracticeSessions, indicesPracticeSessions)
                // Reads the live table's columns, foreign keys and indices from the connection;
                // equals compares all three against the expected description.
                val existingPracticeSessions = TableInfo.read(connection, "practice_sessions")
                if (!infoPracticeSessions.equals(existingPracticeSessions)) {
                    return ValidationResult(false, "practice_sessions(example.z4.data.PracticeEntity).\n Expected:\n$infoPracticeSessions\n Found:\n$existingPracticeSessions")
                }
                val columnsActivePractice = mutableMapOf<String, TableInfo.Column>()
                columnsActivePractice["slot"] = TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsActivePractice["sessionId"] = TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysActivePractice = mutableSetOf<TableInfo.ForeignKey>()
                // Arguments are referenced table, on-delete action, on-update action, local
                // columns and referenced columns, mirroring the FOREIGN KEY clause in
                // createAllTables.
                foreignKeysActivePractice.add(TableInfo.ForeignKey("practice_sessions", "NO ACTION", "NO ACTION", listOf("sessionId"), listOf("sessionId")))
                val indicesActivePractice = mutableSetOf<TableInfo.Index>()
                // The unique flag is true here to match CREATE UNIQUE INDEX; a plain index on the
                // live table would fail this check.
                indicesActivePractice.add(TableInfo.Index("index_active_practice_sessionId", true, listOf("sessionId"), listOf("ASC")))
                val infoActivePractice = TableInfo("active_practice", columnsActivePractice, foreignKeysActivePractice, indicesActivePractice)
                val existingActivePractice = TableInfo.read(connection, "active_practice")
                if (!infoActivePractice.equals(existingActivePractice)) {
                    return ValidationResult(false, "active_practice(example.z4.data.ActivePracticeEntity).\n Expected:\n$infoActivePractice\n Found:\n$existingActivePractice")
                }
                val columnsPracticeEvents = mutableMapOf<String, TableInfo.Column>()
                columnsPracticeEvents["sessionId"] = TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                // Key positions 1 for sessionId and 2 for revision encode PRIMARY KEY(sessionId,
                // revision); swapping them would not match the live table.
                columnsPracticeEvents["revision"] = TableInfo.Column("revision", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeEvents["kind"] = TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeEvents["status"] = TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeEvents["phaseIndex"] = TableInfo.Column("phaseIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeEvents["phaseElapsedMs"] = TableInfo.Column("phaseElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeEvents["occurredAtMs"] = TableInfo.Column("occurredAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysPracticeEvents = mutableSetOf<TableInfo.ForeignKey>()
                // Same reference to practice_sessions as active_practice, matching the
                // practice_events FOREIGN KEY clause.
                foreignKeysPracticeEvents.add(TableInfo.ForeignKey("practice_sessions", "NO ACTION", "NO ACTION", listOf("sessionId"), listOf("sessionId")))
                val indicesPracticeEvents = mutableSetOf<TableInfo.Index>()
                val infoPracticeEvents = TableInfo("practice_events", columnsPracticeEvents, foreignKeysPracticeEvents, indicesPracticeEvents)
                val existingPracticeEvents = TableInfo.read(connection, "practice_events")
                if (!infoPracticeEvents.equals(existingPracticeEvents)) {
                    return ValidationResult(false, "practice_events(example.z4.data.PracticeEventEntity).\n Expected:\n$infoPracticeEvents\n Found:\n$existingPracticeEvents")
                }
                val columnsPracticeConflicts = mutableMapOf<String, TableInfo.Column>()
                columnsPracticeConflicts["recoveryId"] = TableInfo.Column("recoveryId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeConflicts["sessionId"] = TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeConflicts["writesJson"] = TableInfo.Column("writesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeConflicts["latestJson"] = TableInfo.Column("latestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPracticeConflicts["createdAtMs"] = TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                // Left empty because the practice_conflicts table declares no foreign key on
                // sessionId.
                val foreignKeysPracticeConflicts = mutableSetOf<TableInfo.ForeignKey>()
                val indicesPracticeConflicts = mutableSetOf<TableInfo.Index>()
                indicesPracticeConflicts.add(TableInfo.Index("index_practice_conflicts_createdAtMs", false, listOf("createdAtMs"), listOf("ASC")))
                val infoPracticeConflicts = TableInfo("practice_conflicts", columnsPracticeConflicts, foreignKeysPracticeConflicts, indicesPracticeConflicts)
                val existingPracticeConflicts = TableInfo.read(connection, "practice_conflicts")
                if (!infoPracticeConflicts.equals(existingPracticeConflicts)) {
                    return ValidationResult(false, "practice_conflicts(example.z4.data.PracticeConflictEntity).\n Expected:\n$infoPracticeConflicts\n Found:\n$existingPracticeConflicts")
                }
                val columnsSavedMoveSetups = mutableMapOf<String, TableInfo.Column>()
                columnsSavedMoveSetups["id"] = TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsSavedMoveSetups["name"] = TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsSavedMoveSetups["planJson"] = TableInfo.Column("planJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                // favorite and archived are expected as INTEGER columns, matching their declared
                // type in createAllTables.
                columnsSavedMoveSetups["favorite"] = TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsSavedMoveSetups["archived"] = TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsSavedMoveSetups["revision"] = TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsSavedMoveSetups["createdAtMs"] = TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysSavedMoveSetups = mutableSetOf<TableInfo.ForeignKey>()
                val indicesSavedMoveSetups = mutableSetOf<TableInfo.Index>()
                indicesSavedMoveSetups.add(TableInfo.Index("index_saved_move_setups_createdAtMs", false, listOf("createdAtMs"), listOf("ASC")))
                val infoSavedMoveSetups = TableInfo("saved_move_setups", columnsSavedMoveSetups, foreignKeysSavedMoveSetups, indicesSavedMoveSetups)
                val existingSavedMoveSetups = TableInfo.read(connection, "saved_move_setups")
                if (!infoSavedMoveSetups.equals(existingSavedMoveSetups)) {
                    return ValidationResult(false, "saved_move_setups(example.z4.data.SavedMoveEntity).\n Expected:\n$infoSavedMoveSetups\n Found:\n$existingSavedMoveSetups")
                }
                val columnsPendingSavedMove = mutableMapOf<String, TableInfo.Column>()
                columnsPendingSavedMove["slot"] = TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPendingSavedMove["id"] = TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPendingSavedMove["name"] = TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPendingSavedMove["planJson"] = TableInfo.Column("planJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPendingSavedMove["createdAtMs"] = TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysPendingSavedMove = mutableSetOf<TableInfo.ForeignKey>()
                val indicesPendingSavedMove = mutableSetOf<TableInfo.Index>()
                // pending_saved_move declares neither foreign keys nor indexes, so both sets stay
                // empty.
                val infoPendingSavedMove = TableInfo("pending_saved_move", columnsPendingSavedMove, foreignKeysPendingSavedMove, indicesPendingSavedMove)
                val existingPendingSavedMove = TableInfo.read(connection, "pending_saved_move")
                if (!infoPendingSavedMove.equals(existingPendingSavedMove)) {
                    return ValidationResult(false, "pending_saved_move(example.z4.data.PendingSavedMoveEntity).\n Expected:\n$infoPendingSavedMove\n Found:\n$existingPendingSavedMove")
                }
                val columnsPreservedPendingMoves = mutableMapOf<String, TableInfo.Column>()
                // fingerprint is the sole primary key column, at position 1.
                columnsPreservedPendingMoves["fingerprint"] = TableInfo.Column("fingerprint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPreservedPendingMoves["originalSlot"] = TableInfo.Column("originalSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPreservedPendingMoves["originalId"] = TableInfo.Column("originalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPreservedPendingMoves["originalName"] = TableInfo.Column("originalName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPreservedPendingMoves["originalPlanJson"] = TableInfo.Column("originalPlanJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columnsPreservedPendingMoves["originalCreatedAtMs"] = TableInfo.Column("originalCreatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val foreignKeysPreservedPendingMoves = mutableSetOf<TableInfo.ForeignKey>()
                val indicesPreservedPendingMoves = mutableSetOf<TableInfo.Index>()
                val infoPreservedPendingMoves = TableInfo("preserved_pending_moves", columnsPreservedPendingMoves, foreignKeysPreservedPendingMoves, indicesPreservedPendingMoves)
                val existingPreservedPendingMoves = TableInfo.read(connection, "preserved_pending_moves")
                if (!infoPreservedPendingMoves.equals(existingPreservedPendingMoves)) {
                    return ValidationResult(false, "preserved_pending_moves(example.z4.data.PreservedPendingMoveEntity).\n Expected:\n$infoPreservedPendingMoves\n Found:\n$existingPreservedPendingMoves")
                }
                // Reached only when all seven tables matched their expected shapes.
                return ValidationResult(true, null)
            }
        }
        return openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Empty because no FTS tables exist, so no shadow table names need mapping to their
        // owners.
        val shadowTablesMap = mutableMapOf<String, String>()
        // Empty because the schema defines no views.
        val viewTables = mutableMapOf<String, MutableSet<String>>()
        // Observers are told about changes only to tables named here, so a new table that DAOs
        // query must be added to this list as well.
        return InvalidationTracker(this, shadowTablesMap, viewTables, "practice_sessions", "active_practice", "practice_events", "practice_conflicts", "saved_move_setups", "pending_saved_move", "preserved_pending_moves")
    }

    override fun clearAllTables() {
        // The true argument signals that the schema has foreign keys; the child tables
        // active_practice and practice_events come before practice_sessions, so rows pointing at a
        // session are cleared before the session rows themselves.
        super.performClear(true, "active_practice", "practice_events", "practice_sessions", "practice_conflicts", "saved_move_setups", "pending_saved_move", "preserved_pending_moves")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports needing, so the
     * base class can check that those converters were supplied.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // PracticeDao_Impl reports its own converter list; an empty list means it needs none.
        typeConvertersMap[PracticeDao::class] = PracticeDao_Impl.getRequiredConverters()
        typeConvertersMap[SavedMoveDao::class] = SavedMoveDao_Impl.getRequiredConverters()
        return typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // Returned empty: no auto-migration specs are required for this schema.
        val autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        // Returned empty: no automatic migrations are supplied here.
        val autoMigrations = mutableListOf<Migration>()
        return autoMigrations
    }

    /**
     * Returns the single PracticeDao_Impl held by the lazy field, creating it on the first call.
     */
    public override fun practices(): PracticeDao = practiceDao.value

    /**
     * Returns the single SavedMoveDao_Impl, built on the first call in the same way.
     */
    public override fun savedMoves(): SavedMoveDao = savedMoveDao.value
}
