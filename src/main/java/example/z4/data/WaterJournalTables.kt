/*
 * Creates the journal schema: cold exposure and sleep record tables, each indexed on its start
 * time, plus a request table keyed by token. Every statement uses IF NOT EXISTS, so repeated calls
 * leave existing tables and indexes intact.
 */
@file:JvmName("WaterJournalStoreKt")

package example.z4.data

import androidx.sqlite.db.SupportSQLiteDatabase

fun createWaterJournalTables(db: SupportSQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS cold_exposures (id TEXT NOT NULL PRIMARY KEY, revision INTEGER NOT NULL, type TEXT NOT NULL, startedAtMs INTEGER NOT NULL, zoneId TEXT NOT NULL, elapsedMs INTEGER NOT NULL, temperatureC TEXT, notes TEXT NOT NULL, outcome TEXT NOT NULL, sessionId TEXT, endedAtMs INTEGER, phaseId TEXT, attempt INTEGER)")
    db.execSQL("CREATE INDEX IF NOT EXISTS index_cold_exposures_startedAtMs ON cold_exposures (startedAtMs)")
    // Unique over sessionId, phaseId and attempt; SQLite treats NULLs as distinct here, so rows
    // without a session never collide.
    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_cold_exposures_sessionId_phaseId_attempt ON cold_exposures (sessionId, phaseId, attempt)")
    db.execSQL("CREATE TABLE IF NOT EXISTS sleep_records (id TEXT NOT NULL PRIMARY KEY, revision INTEGER NOT NULL, bedtimeAtMs INTEGER NOT NULL, wakeAtMs INTEGER NOT NULL, bedtimeZoneId TEXT NOT NULL, wakeZoneId TEXT NOT NULL, quality INTEGER, notes TEXT NOT NULL)")
    db.execSQL("CREATE INDEX IF NOT EXISTS index_sleep_records_bedtimeAtMs ON sleep_records (bedtimeAtMs)")
    // applied is an INTEGER because SQLite has no boolean column type.
    db.execSQL("CREATE TABLE IF NOT EXISTS water_journal_requests (token TEXT NOT NULL PRIMARY KEY, fingerprint TEXT NOT NULL, applied INTEGER NOT NULL)")
}
