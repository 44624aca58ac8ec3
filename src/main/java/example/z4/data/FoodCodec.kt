/*
 * Converts food items, recipes, meal snapshots, meal sources and fasting records to and from JSON
 * strings with org.json. Each encode builds one JSONObject stamped with schemaVersion and writes
 * decimals as plain strings. Each decode first passes through root, which checks size, rejects
 * unknown keys and checks the version; only then are fields read. Nested objects (nutrients,
 * quantities, amounts, nutrition sources, portions, ingredient lines) go through private helpers
 * that repeat the unknown-key check at their own level. Optional fields are left out on encode and
 * come back as null, or as an empty note, on decode.
 */
package example.z4.data

import eu.z4.core.model.Amount
import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.FastingRecord
import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodQuantity
import eu.z4.core.model.FoodRef
import eu.z4.core.model.IngredientLine
import eu.z4.core.model.MealEntrySnapshot
import eu.z4.core.model.MealSource
import eu.z4.core.model.Nutrients
import eu.z4.core.model.NutritionSource
import eu.z4.core.model.PortionUnit
import eu.z4.core.model.QuantityUnit
import eu.z4.core.model.Recipe
import eu.z4.core.model.RecipeKind
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The (de)serialiser for food values.
 *
 * Every `decode` is strict: unknown fields are rejected and a missing required field
 * throws rather than falling back to a default. Decimals are validated as a plain
 * decimal pattern before `BigDecimal`. Blobs over [MAX_CHARS] are refused before parsing.
 */
internal object FoodCodec {

    /**
     * Written into every encoded root and compared for exact equality in root, so a stored value
     * carrying any other number is refused rather than migrated.
     */
    const val SCHEMA = 1

    /** Bounded input — never parse an unbounded blob. */
    const val MAX_CHARS = 256 * 1024

    // ——— FoodItem ———
    fun encode(food: FoodItem): String = JSONObject().apply {
        put("schemaVersion", SCHEMA)
        put("id", food.id); put("revision", food.revision); put("name", food.name)
        put("per100g", nutrients(food.nutrientsPer100g))
        // Absent on encode means null on decode, so an item without gramsPerMl round-trips
        // unchanged.
        food.gramsPerMl?.let { put("gramsPerMl", dec(it)) }
        put("portions", JSONArray().apply {
            food.portions.forEach {
                put(JSONObject().apply { put("name", it.name); put("quantity", quantity(it.quantity)) })
            }
        })
        food.source?.let { put("source", source(it)) }
    }.toString()

    fun decodeFood(raw: String): FoodItem {
        // Every key that encode(FoodItem) can write must be in this set, or decoding a freshly
        // encoded item throws as an unknown field.
        val o = root(raw, setOf("schemaVersion", "id", "revision", "name", "per100g", "gramsPerMl", "portions", "source"))
        // getJSONArray throws when portions is missing, which is why encode always writes the
        // array, even when it is empty.
        val portions = o.getJSONArray("portions")
        return FoodItem(
            id = o.getString("id"),
            revision = o.getInt("revision"),
            name = o.getString("name"),
            nutrientsPer100g = nutrients(o.getJSONObject("per100g")),
            gramsPerMl = if (o.has("gramsPerMl")) dec(o.getString("gramsPerMl")) else null,
            portions = (0 until portions.length()).map { i ->
                val p = strict(portions.getJSONObject(i), setOf("name", "quantity"))
                PortionUnit(p.getString("name"), quantity(p.getJSONObject("quantity")))
            },
            source = if (o.has("source")) source(o.getJSONObject("source")) else null,
        )
    }

    // ——— Recipe ———
    fun encode(recipe: Recipe): String = JSONObject().apply {
        put("schemaVersion", SCHEMA)
        // Kinds are stored by enum constant name and read back with valueOf, so renaming a
        // RecipeKind constant makes existing stored recipes undecodable.
        put("id", recipe.id); put("revision", recipe.revision); put("kind", recipe.kind.name)
        // Example: a yield of 2.50 is written as "2.5", and 100 is written as "100" rather than
        // "1E+2", because dec uses toPlainString after stripping zeros.
        put("title", recipe.title); put("yieldServings", dec(recipe.yieldServings))
        recipe.yieldGrams?.let { put("yieldGrams", dec(it)) }
        recipe.yieldMl?.let { put("yieldMl", dec(it)) }
        put("ingredients", JSONArray().apply {
            recipe.ingredients.forEach { line ->
                put(JSONObject().apply {
                    // An ingredient stores only the food's id and revision, not the food itself,
                    // and decode rebuilds a FoodRef from exactly these two values.
                    put("foodId", line.food.id); put("foodRevision", line.food.revision)
                    put("amount", amount(line.amount))
                    // An empty note is left out here, and decode's optString default of "" turns
                    // the absence back into an empty note.
                    if (line.note.isNotEmpty()) put("note", line.note)
                })
            }
        })
        put("steps", JSONArray(recipe.steps))
    }.toString()

    fun decodeRecipe(raw: String): Recipe {
        val o = root(raw, setOf("schemaVersion", "id", "revision", "kind", "title", "yieldServings", "yieldGrams", "yieldMl", "ingredients", "steps"))
        val lines = o.getJSONArray("ingredients")
        val steps = o.getJSONArray("steps")
        return Recipe(
            id = o.getString("id"),
            revision = o.getInt("revision"),
            kind = RecipeKind.valueOf(o.getString("kind")),
            title = o.getString("title"),
            ingredients = (0 until lines.length()).map { i ->
                val line = strict(lines.getJSONObject(i), setOf("foodId", "foodRevision", "amount", "note"))
                // Each line object is strict-checked first, so an extra key inside one ingredient
                // fails the whole recipe.
                IngredientLine(FoodRef(line.getString("foodId"), line.getInt("foodRevision")), amount(line.getJSONObject("amount")), line.optString("note", ""))
            },
            // REQUIRED (no fallback): a malformed servings value throws instead of defaulting.
            yieldServings = dec(o.getString("yieldServings")),
            yieldGrams = if (o.has("yieldGrams")) dec(o.getString("yieldGrams")) else null,
            yieldMl = if (o.has("yieldMl")) dec(o.getString("yieldMl")) else null,
            // Steps are a plain ordered JSONArray of strings.
            steps = (0 until steps.length()).map { steps.getString(it) },
        )
    }

    // ——— MealEntrySnapshot ———
    fun encode(snapshot: MealEntrySnapshot): String = JSONObject().apply {
        put("schemaVersion", SCHEMA)
        // recordedAt is written exactly as held, and decodeSnapshot validates it with
        // Instant.parse.
        put("entryId", snapshot.entryId); put("recordedAt", snapshot.recordedAtIso8601)
        put("id", snapshot.foodOrRecipeId)
        snapshot.foodOrRecipeRevision?.let { put("revision", it) }
        put("portion", snapshot.portionDescription); put("nutrients", nutrients(snapshot.nutrients))
        snapshot.source?.let { put("source", source(it)) }
    }.toString()

    fun decodeSnapshot(raw: String): MealEntrySnapshot {
        val o = root(raw, setOf("schemaVersion", "entryId", "recordedAt", "id", "revision", "portion", "nutrients", "source"))
        val recordedAt = o.getString("recordedAt")
        // Throws if recordedAt is not a parseable ISO instant.
        Instant.parse(recordedAt)
        val entryId = o.getString("entryId")
        // Blank ids throw IllegalArgumentException through require.
        require(entryId.isNotBlank() && o.getString("id").isNotBlank())
        val id = o.getString("id")
        // When present, revision must be at least 1, so a stored 0 throws; when absent it stays
        // null.
        val rev = if (o.has("revision")) o.getInt("revision").also { require(it >= 1) } else null
        val portion = o.getString("portion")
        // The portion description is capped at 200 characters, so a 201-character description
        // throws.
        require(portion.length <= 200)
        val n = nutrients(o.getJSONObject("nutrients"))
        // source is OPTIONAL: absent decodes to null, present-but-malformed THROWS via source().
        val src = if (o.has("source")) source(o.getJSONObject("source")) else null
        // The original recordedAt string is stored, not the parsed Instant, so its exact text is
        // kept.
        return MealEntrySnapshot(entryId, recordedAt, id, rev, portion, n, src)
    }

    // ——— MealSource ———
    fun encode(source: MealSource): String = JSONObject().apply {
        put("schemaVersion", SCHEMA)
        // Uses CatalogueKind constant names, so the same renaming caveat as RecipeKind applies
        // here.
        put("kind", source.kind.name); put("id", source.id); put("revision", source.revision)
        source.amount?.let { put("amount", amount(it)) }
        source.servings?.let { put("servings", dec(it)) }
    }.toString()

    fun decodeSource(raw: String): MealSource {
        val o = root(raw, setOf("schemaVersion", "kind", "id", "revision", "amount", "servings"))
        return MealSource(
            kind = CatalogueKind.valueOf(o.getString("kind")),
            id = o.getString("id"),
            revision = o.getInt("revision"),
            amount = if (o.has("amount")) amount(o.getJSONObject("amount")) else null,
            servings = if (o.has("servings")) dec(o.getString("servings")) else null,
        )
    }

    // ——— FastingRecord ———
    fun encode(record: FastingRecord): String = JSONObject().apply {
        put("schemaVersion", SCHEMA)
        put("id", record.id); put("revision", record.revision)
        // Times are JSON numbers, not decimal strings, and are read back through the long helper
        // rather than dec.
        put("startedAtMs", record.startedAtMs)
        record.endedAtMs?.let { put("endedAtMs", it) }
        record.plannedEndMs?.let { put("plannedEndMs", it) }
        put("zoneId", record.zoneId)
        if (record.note.isNotEmpty()) put("note", record.note)
    }.toString()

    fun decodeFasting(raw: String): FastingRecord {
        val o = root(raw, setOf("schemaVersion", "id", "revision", "startedAtMs", "endedAtMs", "plannedEndMs", "zoneId", "note"))
        // startedAtMs is required: long returns null when the key is absent, and the !! then
        // throws.
        return FastingRecord(
            id = o.getString("id"),
            revision = o.getInt("revision"),
            startedAtMs = o.long("startedAtMs")!!,
            endedAtMs = o.long("endedAtMs"),
            zoneId = o.getString("zoneId"),
            plannedEndMs = o.long("plannedEndMs"),
            note = o.optString("note", ""),
        )
    }

    // ——— shared ———

    private fun root(raw: String, allowed: Set<String>): JSONObject {
        // The character count is checked before JSONObject parses anything. 262144 characters is
        // accepted; 262145 is refused.
        if (raw.length > MAX_CHARS) throw IllegalArgumentException("Stored food value is too large")
        // Unknown keys are reported before the version check, so a value with both faults fails on
        // its keys.
        val o = strict(JSONObject(raw), allowed)
        // getInt also throws when schemaVersion is missing, so an unversioned blob is refused.
        if (o.getInt("schemaVersion") != SCHEMA) throw IllegalArgumentException("Unsupported food schema")
        return o
    }

    /** Reject unknown fields. */
    private fun strict(o: JSONObject, allowed: Set<String>): JSONObject {
        // All unknown keys are collected first, so one error message names every offending field.
        val unknown = o.keys().asSequence().filterNot { it in allowed }.toList()
        if (unknown.isNotEmpty()) throw IllegalArgumentException("Unknown field(s): $unknown")
        return o
    }

    private fun JSONObject.long(key: String): Long? {
        if (!has(key)) return null
        val v = get(key)
        // Only Int or Long values pass, so a quoted number or a fractional value is rejected
        // rather than converted.
        if (v !is Int && v !is Long) throw IllegalArgumentException("$key must be an integer")
        return (v as Number).toLong()
    }

    // Bounded decimal: a long-digit value must not reach BigDecimal.
    private val DECIMAL = Regex("^(0|[1-9][0-9]{0,11})(\\.[0-9]{1,40})?$")

    /**
     * stripTrailingZeros plus toPlainString gives the shortest plain form, for example 3.000
     * becomes "3".
     */
    private fun dec(v: java.math.BigDecimal): String = v.stripTrailingZeros().toPlainString()
    private fun dec(s: String): java.math.BigDecimal {
        // The pattern allows at most 12 integer digits with no leading zeros and an optional 1–40
        // digit fraction, with no sign or exponent. "12.5" and "0.75" pass, while "012", ".5",
        // "1." and "1e3" all throw before BigDecimal is built.
        if (!DECIMAL.matches(s)) throw IllegalArgumentException("Not a plain decimal: $s")
        return java.math.BigDecimal(s)
    }

    /**
     * Must stay in the same order as the values listed in the nutrients encoder, because zip pairs
     * keys and values by position.
     */
    private val NUTRIENTS = listOf("kcal", "proteinG", "carbohydrateG", "fatG", "fibreG")

    private fun nutrients(n: Nutrients): JSONObject = JSONObject().apply {
        // A null nutrient is skipped, so the object holds only the known values.
        listOf(n.kcal, n.proteinG, n.carbohydrateG, n.fatG, n.fibreG).zip(NUTRIENTS).forEach { (v, k) -> v?.let { put(k, dec(it)) } }
    }

    private fun nutrients(o: JSONObject): Nutrients {
        // strict on unexpected nutrient keys too
        strict(o, NUTRIENTS.toSet())
        // Each present nutrient goes through dec and the decimal pattern; a missing one becomes
        // null rather than zero.
        fun v(k: String) = if (o.has(k)) dec(o.getString(k)) else null
        return Nutrients(
            kcal = v("kcal"), proteinG = v("proteinG"), carbohydrateG = v("carbohydrateG"),
            fatG = v("fatG"), fibreG = v("fibreG"),
        )
    }

    private fun quantity(q: FoodQuantity): JSONObject = JSONObject().apply {
        // The unit is stored by QuantityUnit constant name and read back with valueOf.
        put("amount", dec(q.amount)); put("unit", q.unit.name)
        q.gramsPerMl?.let { put("gramsPerMl", dec(it)) }
    }

    private fun quantity(o: JSONObject): FoodQuantity {
        // The unknown-key check runs before any field is read, so an extra key fails even when all
        // required fields are valid.
        strict(o, setOf("amount", "unit", "gramsPerMl"))
        return FoodQuantity(
            dec(o.getString("amount")),
            QuantityUnit.valueOf(o.getString("unit")),
            if (o.has("gramsPerMl")) dec(o.getString("gramsPerMl")) else null,
        )
    }

    /** Explicit "type" discriminator per amount subtype. */
    private fun amount(a: Amount): JSONObject = when (a) {
        is Amount.Weight -> JSONObject().put("type", "WEIGHT").put("grams", dec(a.grams))
        is Amount.Volume -> JSONObject().put("type", "VOLUME").put("millilitres", dec(a.millilitres))
        is Amount.Portion -> JSONObject().put("type", "PORTION").put("name", a.name).put("count", dec(a.count))
    }

    /**
     * The type tag picks which keys are allowed, so a WEIGHT object that also carries "count"
     * throws. A missing type throws from getString.
     */
    private fun amount(o: JSONObject): Amount = when (o.getString("type")) {
        "WEIGHT" -> { strict(o, setOf("type", "grams")); Amount.Weight(dec(o.getString("grams"))) }
        "VOLUME" -> { strict(o, setOf("type", "millilitres")); Amount.Volume(dec(o.getString("millilitres"))) }
        "PORTION" -> { strict(o, setOf("type", "name", "count")); Amount.Portion(o.getString("name"), dec(o.getString("count"))) }
        else -> throw IllegalArgumentException("Unknown amount type")
    }

    private fun source(s: NutritionSource): JSONObject = JSONObject().apply {
        // All four fields are always written, because the decoder reads each one with getString
        // and would throw on a missing key.
        put("provider", s.provider); put("sourceId", s.sourceId)
        put("license", s.license); put("retrievedAt", s.retrievedAtIso8601)
    }

    private fun source(o: JSONObject): NutritionSource {
        // strict on the inner object too
        strict(o, setOf("provider", "sourceId", "license", "retrievedAt"))
        // The object is built first and then validated, so nothing invalid is ever returned.
        val s = NutritionSource(
            o.getString("provider"), o.getString("sourceId"),
            o.getString("license"), o.getString("retrievedAt"),
        )
        // provider, sourceId and license must be non-blank and bounded; retrievedAtIso8601 must
        // be a parseable ISO instant.
        require(listOf(s.provider, s.sourceId, s.license).all { it.isNotBlank() && it.length <= 200 })
        // The parsed Instant is discarded; the call only makes an unparseable retrievedAt throw.
        java.time.Instant.parse(s.retrievedAtIso8601)
        return s
    }
}
