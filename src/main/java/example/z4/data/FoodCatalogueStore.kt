/*
 * Raw SQL that builds the catalogue schema, run by the version 3 to 4 migration.
 *
 * Keeps a catalogue of foods and recipes, where each save writes a new numbered revision of JSON
 * and moves the item's pointer to it. observe joins item rows with their current revisions and
 * decodes each one, counting rows that fail instead of dropping the whole list. Saves run inside a
 * Room transaction that checks a request receipt and the expected revision before writing. Recipe
 * saves first check that the recipe's totals can be calculated from its stored ingredients.
 */
package example.z4.data

import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.FoodCalculationException
import eu.z4.core.model.FoodCalculator
import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodRef
import eu.z4.core.model.Recipe
import eu.z4.core.model.RevisionedWrites
import eu.z4.core.model.WriteDecision
import eu.z4.core.model.WriteReceipt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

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

/** Verifies JSON as a complete revision and exposes valid catalogue entries and a count of invalid ones. */
class FoodCatalogueStore(private val db: FoodDatabase) {
    private val dao = db.catalogue()

    fun observe(): Flow<Catalogue> = combine(dao.observeItems(), dao.observeCurrentRevisions()) { items, revisions ->
        val current = revisions.associateBy { it.id to it.revision }
        val entries = items.map { item ->
            runCatching {
                // A missing revision throws here, and runCatching turns that into null, so the
                // item is counted as invalid rather than failing the flow.
                val revision = checkNotNull(current[item.id to item.revision])
                when (val kind = CatalogueKind.valueOf(item.kind)) {
                    // The check rejects JSON whose own id or revision differs from the row that
                    // points to it.
                    CatalogueKind.FOOD -> CatalogueEntry(item.id, item.revision, item.favourite == 1, item.lastUsedAtMs,
                    food = FoodCodec.decodeFood(revision.json).also { food -> check(food.ref == FoodRef(item.id, item.revision)) })
                    CatalogueKind.RECIPE -> CatalogueEntry(item.id, item.revision, item.favourite == 1, item.lastUsedAtMs,
                    recipe = FoodCodec.decodeRecipe(revision.json).also { recipe -> check(recipe.id == item.id && recipe.revision == item.revision) })
                }
            }.getOrNull()
        }
        // For example, five items with one bad decode give four entries and an unreadable count of 1.
        Catalogue(entries.filterNotNull(), unreadable = entries.count { it == null })
    }

    /**
     * A revision stored under the other kind, or one that fails to decode, yields null.
     */
    suspend fun food(ref: FoodRef): FoodItem? = dao.revision(ref.id, ref.revision)?.takeIf { it.kind == "FOOD" }?.let {
        runCatching { FoodCodec.decodeFood(it.json) }.getOrNull()
    }
    suspend fun recipe(id: String, revision: Int): Recipe? = dao.revision(id, revision)?.takeIf { it.kind == "RECIPE" }?.let {
        runCatching { FoodCodec.decodeRecipe(it.json) }.getOrNull()
    }
    /**
     * Duplicate refs are looked up once, and foods that are missing or undecodable are left out,
     * so the map can be smaller than the ingredient list.
     */
    suspend fun ingredients(recipe: Recipe): Map<FoodRef, FoodItem> = recipe.ingredients.map { it.food }.distinct().mapNotNull { ref ->
        food(ref)?.let { ref to it }
    }.toMap()

    suspend fun saveFood(requestId: String, expected: Int?, food: FoodItem, now: Long): CatalogueSaveResult {
        // A new food needs revision 1 (expected null), and expected 3 needs revision 4; anything
        // else throws IllegalArgumentException.
        require(food.revision == (expected ?: 0) + 1)
        return save(requestId, expected, food.id, CatalogueKind.FOOD, food.name, food.revision, FoodCodec.encode(food), now)
    }

    suspend fun saveRecipe(requestId: String, expected: Int?, recipe: Recipe, now: Long): CatalogueSaveResult {
        require(recipe.revision == (expected ?: 0) + 1)
        return db.withTransaction {
            val ingredients = ingredients(recipe)
            // The total is computed only to validate and is discarded; a calculation error becomes
            // Invalid, with an empty message if it has none.
            try { FoodCalculator.recipeTotal(recipe, ingredients::get) }
            catch (error: FoodCalculationException) { return@withTransaction CatalogueSaveResult.Invalid(error.message ?: "") }
            save(requestId, expected, recipe.id, CatalogueKind.RECIPE, recipe.title, recipe.revision, FoodCodec.encode(recipe), now)
        }
    }

    private suspend fun save(
        requestId: String,
        expected: Int?,
        id: String,
        kind: CatalogueKind,
        name: String,
        revision: Int,
        json: String,
        now: Long,
    ): CatalogueSaveResult = db.withTransaction {
        // Kind, expected and JSON are all hashed, so a retry with the same requestId and identical
        // content is recognised as already applied.
        val fingerprint = RevisionedWrites.fingerprint("$kind\n$expected\n$json")
        val entity = dao.request(requestId)
        val previous = entity?.let { WriteReceipt(it.requestId, it.fingerprint) }
        val current = dao.item(id)
        // An id already used by the other kind is reported as a conflict at its current revision.
        if (current != null && current.kind != kind.name) return@withTransaction CatalogueSaveResult.Conflict(current.revision)
        when (val decision = RevisionedWrites.decide(previous, requestId, fingerprint, expected, current?.revision)) {
            WriteDecision.AlreadyApplied -> return@withTransaction CatalogueSaveResult.Saved(revision)
            is WriteDecision.Conflict -> return@withTransaction CatalogueSaveResult.Conflict(decision.currentRevision)
            WriteDecision.Apply -> Unit
        }
        dao.insertRevision(FoodItemRevisionEntity(id, revision, kind.name, json, now))
        if (current == null) dao.insertItem(FoodItemEntity(id, kind.name, revision, name, 0, null, now, null)) else {
            // The update is conditioned on the revision read above; if it does not affect exactly
            // one row, check throws and the transaction rolls back.
            check(dao.updateItem(id, current.revision, revision, name, now) == 1)
        }
        dao.insertRequest(FoodRequestEntity(requestId, fingerprint))
        CatalogueSaveResult.Saved(revision)
    }

    /**
     * Each of these returns true only when exactly one row changed.
     */
    suspend fun setFavourite(id: String, favourite: Boolean): Boolean = dao.favourite(id, if (favourite) 1 else 0) == 1
    suspend fun remove(id: String, now: Long): Boolean = dao.remove(id, now) == 1
    suspend fun restore(id: String): Boolean = dao.restore(id) == 1
}
