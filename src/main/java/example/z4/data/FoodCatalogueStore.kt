/*
 * Raw SQL that builds the catalogue schema, run by the version 3 to 4 migration.
 */
package example.z4.data

import androidx.sqlite.db.SupportSQLiteDatabase

// Creates the food catalogue tables and adds the nutrition and source columns to meals.
fun createFoodCatalogueTables(db: SupportSQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS food_items (id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, revision INTEGER NOT NULL, name TEXT NOT NULL, favourite INTEGER NOT NULL, removedAtMs INTEGER, updatedAtMs INTEGER NOT NULL, lastUsedAtMs INTEGER)")
    db.execSQL("CREATE INDEX IF NOT EXISTS index_food_items_kind ON food_items (kind)")
    // Every revision of an item is kept, keyed by id plus revision number.
    db.execSQL("CREATE TABLE IF NOT EXISTS food_item_revisions (id TEXT NOT NULL, revision INTEGER NOT NULL, kind TEXT NOT NULL, json TEXT NOT NULL, createdAtMs INTEGER NOT NULL, PRIMARY KEY(id, revision))")
    db.execSQL("CREATE TABLE IF NOT EXISTS food_requests (requestId TEXT NOT NULL PRIMARY KEY, fingerprint TEXT NOT NULL)")
    // SQLite has no IF NOT EXISTS for ADD COLUMN, so each statement throws if meals already has
    // that column. All the new columns are nullable TEXT, so existing rows get null.
    listOf("proteinG","carbohydrateG","fatG","fibreG","sourceJson")
        .forEach { db.execSQL("ALTER TABLE meals ADD COLUMN $it TEXT") }
}
