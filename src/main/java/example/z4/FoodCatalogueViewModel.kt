/*
 * Holds the catalogue screen's state in one StateFlow and turns form input into food, recipe and
 * diary-meal writes. The init block streams the store's catalogue into that state. Editors keep
 * text drafts that are parsed into model objects only for preview or save, and each save runs in
 * viewModelScope with a request id that is reused when identical content is retried. Food and
 * recipe revisions that differ from the live catalogue entry are fetched into the state on demand,
 * so calculations use the exact revision a line or meal is pinned to. Logging builds a LoggedMeal
 * from the log draft and passes it to the FoodViewModel returned by the meals provider.
 */
package example.z4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import eu.z4.core.model.Amount
import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.CatalogueMeals
import eu.z4.core.model.FoodCalculationException
import eu.z4.core.model.FoodCalculator
import eu.z4.core.model.FoodIds
import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodLimits
import eu.z4.core.model.FoodQuantity
import eu.z4.core.model.FoodRef
import eu.z4.core.model.IngredientLine
import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.Nutrients
import eu.z4.core.model.PortionUnit
import eu.z4.core.model.QuantityUnit
import eu.z4.core.model.Recipe
import eu.z4.core.model.RecipeKind

import example.z4.data.CatalogueEntry
import example.z4.data.CatalogueSaveResult
import example.z4.data.FoodCatalogueStore
import example.z4.data.FoodCodec

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions for the catalogue.
 *
 * Every mutation is delegated to [FoodCatalogueStore], and every displayed
 * row comes from the store's Flow.
 *
 * The view model also coordinates the catalogue-to-log handoff. A new diary
 * meal receives fresh identity. A diary correction stays attached to its
 * existing row.
 */
class FoodCatalogueViewModel(
    internal val store: FoodCatalogueStore,
    private val meals: () -> FoodViewModel,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    // Single source of UI state. Every change goes through update, so each edit is an atomic
    // read-modify-write of the whole state.
    internal val mutable = MutableStateFlow(FoodCatalogueUiState())
    val state: StateFlow<FoodCatalogueUiState> = mutable

    init {
        // Runs for the life of the view model. On an upstream error the catalogue keeps its last
        // value, loaded and loadFailed are set, and collection stops for good.
        viewModelScope.launch {
            store.observe()
                .catch(CatalogueFailureHandler(this@FoodCatalogueViewModel))
                .collect(CatalogueCollector(this@FoodCatalogueViewModel))
        }
    }

    internal fun update(block: (FoodCatalogueUiState) -> FoodCatalogueUiState) {
        mutable.update(block)
    }

    /** The entry's food, or the revision-exact copy fetched for the log form. */
    fun foodOf(ref: FoodRef): FoodItem? =
        state.value.catalogue.entry(ref.id)?.food?.takeIf { it.ref == ref }
            ?: state.value.revisions[ref]

    /** Fetch the revisions of [refs] that are not loaded yet. */
    internal fun loadRevisions(refs: Collection<FoodRef>) {
        // A ref counts as loaded when the live entry has exactly that revision or the revisions
        // map already holds it, so refs that resolve are never fetched again.
        val missing = refs.filter { foodOf(it) == null }
        if (missing.isEmpty()) return
        viewModelScope.launch {
            for (ref in missing) {
                // Revisions the store cannot find are skipped and stay missing, so anything
                // needing them keeps failing with its loading message.
                val fetched = store.food(ref) ?: continue
                // Each fetched revision is merged in on its own, so callers see foods appear one
                // by one rather than all at once.
                update { s -> s.copy(revisions = s.revisions + (ref to fetched)) }
            }
        }
    }

    // ---- Food editing ----------------------------------------------------

    fun newFood() = update {
        // Base revision 0 marks a new food: its first save gets revision 1 and sends no expected
        // revision.
        it.copy(
            food = FoodDraft(FoodIds.newUserId(), baseRevision = 0),
            recipe = null,
            log = null,
        )
    }

    fun editFood(entry: CatalogueEntry) {
        // Recipe entries carry no food and are ignored here.
        val f = entry.food ?: return
        // Only the first gram-based portion is shown in the form; foodItemOf later replaces
        // exactly this portion.
        val grams = f.portions.firstOrNull { it.quantity.unit == QuantityUnit.GRAM }
        update {
            it.copy(
                food = FoodDraft(
                    id = f.id,
                    baseRevision = f.revision,
                    name = f.name,
                    kcal = f.nutrientsPer100g.kcal.plainText(),
                    protein = f.nutrientsPer100g.proteinG.plainText(),
                    carbohydrate = f.nutrientsPer100g.carbohydrateG.plainText(),
                    fat = f.nutrientsPer100g.fatG.plainText(),
                    portionName = grams?.name.orEmpty(),
                    portionGrams = grams?.quantity?.amount.plainText(),
                ),
                recipe = null,
                log = null,
            )
        }
    }

    // Blank for null, otherwise without trailing zeros or exponent, e.g. 100.00 becomes "100" and
    // 1E+2 becomes "100".
    private fun BigDecimal?.plainText(): String =
        this?.stripTrailingZeros()?.toPlainString().orEmpty()

    fun editFoodDraft(change: FoodDraft.() -> FoodDraft) = update { s ->
        when (val f = s.food) {
            // With no food form open the edit is dropped.
            null -> s
            else -> s.copy(
                food = f.change().copy(save = DraftSave.NONE, error = null),
            )
        }
    }

    fun foodItemOf(draft: FoodDraft): Result<FoodItem> = runCatching {
        // Order matters: indices 0 to 3 are read below as kcal, protein, carbohydrate and fat.
        val nutrients = listOf(draft.kcal, draft.protein, draft.carbohydrate, draft.fat)
            .map { part ->
                when (val n = optional(part)) {
                    // A null from optional rejects the whole draft; otherwise the value inside is
                    // used and may itself be null for an unknown nutrient.
                    null -> throw FoodCalculationException("Enter numbers, or leave blank for unknown")
                    else -> n.getOrNull()
                }
            }

        // The stored food supplies fields this form does not edit, such as fibre, density, other
        // portions and source. It is null for a new food.
        val existing = state.value.catalogue.entry(draft.id)?.food
        val portion: PortionUnit? = when {
            // Both portion fields blank means no edited portion. Filling only one of them is an
            // error below.
            draft.portionName.isBlank() && draft.portionGrams.isBlank() -> null
            else -> {
                // Grams must parse and be above zero, so "0" and "-5" fail like text.
                val grams = parseDecimal(draft.portionGrams)
                    ?.takeIf { it.signum() > 0 }
                    ?: throw FoodCalculationException("Enter the portion's grams")
                val name = draft.portionName.trim()
                if (name.isEmpty()) throw FoodCalculationException("Name the portion")
                PortionUnit(name, FoodQuantity(grams, QuantityUnit.GRAM))
            }
        }
        // The edited portion replaces the food's first gram portion and any
        // portion of the same name.
        val kept = existing?.portions?.firstOrNull { it.quantity.unit == QuantityUnit.GRAM }

        // Revision is base + 1. The store compares the base against the stored revision when
        // saving.
        FoodItem(
            id = draft.id,
            revision = draft.baseRevision + 1,
            name = draft.name.trim(),
            nutrientsPer100g = Nutrients(
                kcal = nutrients[0],
                proteinG = nutrients[1],
                carbohydrateG = nutrients[2],
                fatG = nutrients[3],
                // Fibre is preserved but not edited in this form.
                fibreG = existing?.nutrientsPer100g?.fibreG,
            ),
            gramsPerMl = existing?.gramsPerMl,
            portions = listOfNotNull(portion) +
                existing?.portions.orEmpty().filter { it != kept && it.name != portion?.name },
            source = existing?.source,
        )
    }

    // Validates, encodes and writes the food draft, then records the outcome in the draft's save
    // state.
    fun saveFood() {
        val draft = state.value.food ?: return
        // Blocks a second submit while a save is still in flight.
        if (draft.save == DraftSave.SAVING) return
        val food = foodItemOf(draft).getOrElse { e ->
            update { s -> s.copy(food = draft.copy(save = DraftSave.INVALID, error = e.message)) }
            return
        }
        // The encoded content acts as an identity for the request: equal drafts give equal keys.
        val key = FoodCodec.encode(food)

        // A retry of the same content reuses its request id.
        val requestId = draft.pending?.takeIf { it.second == key }?.first ?: UUID.randomUUID().toString()
        // pending is kept on CONFLICT and FAILED below and survives later draft edits, so
        // re-saving unchanged content sends the same request id. INVALID clears it, so the next
        // attempt gets a fresh id.
        val saving = draft.copy(save = DraftSave.SAVING, error = null, pending = requestId to key)
        // The SAVING state is published before the coroutine starts, so a fast second tap sees it.
        update { it.copy(food = saving) }

        viewModelScope.launch {
            val result = try {
                // expected is null for a new food (base 0), otherwise the revision the
                // editor started from.
                store.saveFood(
                    requestId = requestId,
                    expected = draft.baseRevision.takeIf { it > 0 },
                    food = food,
                    now = now(),
                )
            } catch (e: Exception) {
                // Cancellation of viewModelScope must propagate. Every other exception becomes a
                // null result and shows as FAILED.
                if (e is CancellationException) throw e
                null
            }

            // The check compares only ids, so a form reopened for the same food still receives
            // this result.
            update { s ->
                // A save that completes after its form closed leaves the state alone.
                if (s.food?.id != draft.id) {
                    s
                } else {
                    // Saved closes the form. Conflict and failure keep the draft and its pending
                    // id so the user can retry.
                    when (result) {
                        is CatalogueSaveResult.Saved -> s.copy(food = null)
                        is CatalogueSaveResult.Conflict -> s.copy(
                            food = s.food.copy(save = DraftSave.CONFLICT),
                        )
                        is CatalogueSaveResult.Invalid -> s.copy(
                            food = s.food.copy(save = DraftSave.INVALID, error = result.reason, pending = null),
                        )
                        null -> s.copy(
                            food = s.food.copy(save = DraftSave.FAILED),
                        )
                    }
                }
            }
        }
    }

    // ---- Recipe editing ---------------------------------------------------

    fun newRecipe(kind: RecipeKind = RecipeKind.MEAL) = update {
        // Opening a recipe editor closes any food or log form, because only one form is open at a
        // time.
        it.copy(
            food = null,
            recipe = RecipeDraft(FoodIds.newUserId(), baseRevision = 0, kind = kind),
            log = null,
        )
    }

    fun editRecipe(entry: CatalogueEntry) {
        // Food entries carry no recipe and are ignored here.
        val r = entry.recipe ?: return
        // The recipe's revision becomes the explicit base.
        loadRevisions(r.ingredients.map { it.food })
        // The fetch started above is asynchronous, so foodOf may still be null here. Names then
        // fall back to the food id, and non-weight lines show blank grams until reopened.
        update { s ->
            s.copy(
                food = null,
                recipe = RecipeDraft(
                    id = r.id,
                    baseRevision = r.revision,
                    kind = r.kind,
                    title = r.title,
                    lines = r.ingredients.mapIndexed { i, line ->
                        LineDraft(
                            key = "l$i-${UUID.randomUUID()}",
                            food = line.food,
                            name = foodOf(line.food)?.name ?: line.food.id,
                            grams = when (val amount = line.amount) {
                                is Amount.Weight -> amount.grams.stripTrailingZeros().toPlainString()
                                else -> gramsOf(line)
                            },
                        )
                    },
                    servings = r.yieldServings.stripTrailingZeros().toPlainString(),
                    steps = r.steps.joinToString("\n"),
                ),
                log = null,
            )
        }
    }

    /** A line's weight in grams, when its source food can convert the amount. */
    private fun gramsOf(line: IngredientLine): String =
        foodOf(line.food)?.let { food ->
            runCatching { FoodCalculator.portion(food, line.amount).quantity.inGrams() }.getOrNull()
        }?.stripTrailingZeros()?.toPlainString().orEmpty()

    // With no recipe form open the edit is dropped. Any change resets save state and message.
    fun editRecipeDraft(change: RecipeDraft.() -> RecipeDraft) = update { s ->
        when (val r = s.recipe) {
            null -> s
            else -> s.copy(
                recipe = r.change().copy(save = DraftSave.NONE, error = null),
            )
        }
    }

    /** Add the pinned copy of [entry]'s current food as a 100 g line, up to 60 lines. */
    fun addIngredient(entry: CatalogueEntry) {
        // Only foods can become ingredients. Recipe entries add nothing.
        val f = entry.food ?: return
        editRecipeDraft {
            // At 60 lines the draft is kept, although editRecipeDraft still resets its save state
            // and message.
            if (lines.size >= FoodLimits.MAX_INGREDIENTS) {
                this
            } else {
                copy(
                    lines = lines + LineDraft(
                        key = UUID.randomUUID().toString(),
                        food = f.ref,
                        name = f.name,
                        grams = "100",
                    ),
                    picking = false,
                )
            }
        }
    }

    // Lines are matched by their unique key, so one of two lines for the same food can be removed
    // alone.
    fun removeIngredient(key: String) = editRecipeDraft {
        copy(lines = lines.filterNot { it.key == key })
    }

    // Grams stay raw text here and are parsed only by recipeOf.
    fun setIngredientGrams(key: String, grams: String) = editRecipeDraft {
        copy(lines = lines.map { if (it.key == key) it.copy(grams = grams) else it })
    }

    /** The current revision of a line's food, when it has moved past the line's. */
    fun newerFood(line: LineDraft): FoodItem? =
        state.value.catalogue.entry(line.food.id)?.food?.takeIf { it.revision > line.food.revision }

    /** Re-pin one ingredient to its food's current revision, keeping the grams. */
    fun useCurrentFood(key: String) = editRecipeDraft {
        copy(
            lines = lines.map { line ->
                val newer = newerFood(line)?.takeIf { line.key == key }
                when (newer) {
                    null -> line
                    else -> line.copy(food = newer.ref, name = newer.name)
                }
            },
        )
    }

    // Turns the draft into a Recipe or fails with a message, checking servings first, then each
    // line's grams, then that at least one line exists.
    fun recipeOf(draft: RecipeDraft): Result<Recipe> = runCatching {
        val servings = parseDecimal(draft.servings)
            ?.takeIf { it.signum() > 0 }
            ?: throw FoodCalculationException("Enter how many servings the recipe makes")
        // Grams are this editor's weight entry, so every line is by weight.
        val lines = draft.lines.map { line ->
            val grams = parseDecimal(line.grams)
                ?.takeIf { it.signum() > 0 }
                ?: throw FoodCalculationException("Enter grams for ${line.name}")
            // Every saved line becomes a weight amount, even if the stored recipe used portions
            // for it.
            IngredientLine(line.food, Amount.Weight(grams))
        }
        // An empty recipe passes the grams check trivially and is caught here.
        if (lines.isEmpty()) throw FoodCalculationException("Add at least one ingredient")

        // Null for a new recipe, so its gram and ml yields start empty.
        val existing = state.value.catalogue.entry(draft.id)?.recipe
        // Steps are split by line, trimmed, and blank lines dropped, so "Mix\n\n Bake " gives
        // ["Mix", "Bake"].
        Recipe(
            id = draft.id,
            revision = draft.baseRevision + 1,
            kind = draft.kind,
            title = draft.title.trim(),
            ingredients = lines,
            yieldServings = servings,
            // Weight and volume yields are preserved but not edited in this form.
            yieldGrams = existing?.yieldGrams,
            yieldMl = existing?.yieldMl,
            steps = draft.steps.lines().map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

    /** A live preview of the whole recipe and one serving, or the reason it cannot compute. */
    fun recipePreview(draft: RecipeDraft) = recipeOf(draft).mapCatching { recipe ->
        val nutrients = FoodCalculator.recipeTotal(recipe, ::foodOf)
        // One serving of the recipe. Missing ingredient revisions surface as the preview's
        // failure.
        val servings = FoodCalculator.recipeServings(recipe, BigDecimal.ONE, ::foodOf)
        nutrients to servings
    }

    // Same flow as saveFood: validate, key by encoded content, reuse the request id on an
    // identical retry, then write and record the outcome.
    fun saveRecipe() {
        val draft = state.value.recipe ?: return
        // Blocks a second submit while the previous recipe save is still in flight.
        if (draft.save == DraftSave.SAVING) return
        val recipe = recipeOf(draft).getOrElse { e ->
            update { s -> s.copy(recipe = draft.copy(save = DraftSave.INVALID, error = e.message)) }
            return
        }
        val key = FoodCodec.encode(recipe)

        // A retry of the same content reuses its request id.
        val requestId = draft.pending?.takeIf { it.second == key }?.first ?: UUID.randomUUID().toString()
        // pending pairs the request id with the content key, so only an unchanged draft reuses the
        // id.
        val saving = draft.copy(save = DraftSave.SAVING, error = null, pending = requestId to key)
        update { it.copy(recipe = saving) }

        viewModelScope.launch {
            val result = try {
                // A null expected marks a new recipe.
                store.saveRecipe(
                    requestId = requestId,
                    expected = draft.baseRevision.takeIf { it > 0 },
                    recipe = recipe,
                    now = now(),
                )
            } catch (e: Exception) {
                // Cancellation is rethrown. Any other failure becomes FAILED with pending kept for
                // a retry.
                if (e is CancellationException) throw e
                null
            }

            // Ignored when a different recipe form, or none, is open by the time the save returns.
            update { s ->
                // A save that completes after its form closed leaves the state alone.
                if (s.recipe?.id != draft.id) {
                    s
                } else {
                    // Only Saved closes the editor. Invalid shows the store's reason and clears
                    // pending.
                    when (result) {
                        is CatalogueSaveResult.Saved -> s.copy(recipe = null)
                        is CatalogueSaveResult.Conflict -> s.copy(
                            recipe = s.recipe.copy(save = DraftSave.CONFLICT),
                        )
                        is CatalogueSaveResult.Invalid -> s.copy(
                            recipe = s.recipe.copy(save = DraftSave.INVALID, error = result.reason, pending = null),
                        )
                        null -> s.copy(
                            recipe = s.recipe.copy(save = DraftSave.FAILED),
                        )
                    }
                }
            }
        }
    }

    // ---- Row actions -------------------------------------------------------

    fun setFavourite(entry: CatalogueEntry, favourite: Boolean) = write {
        // Fire-and-forget: the list changes only through the store's Flow.
        store.setFavourite(entry.id, favourite)
    }

    fun remove(entry: CatalogueEntry) = write {
        // The editors and undo state change only when the store reports that it removed the entry.
        if (store.remove(entry.id, now())) {
            update { s ->
                // Close the entry's own editor, if open, and offer an undo.
                s.copy(
                    food = s.food?.takeIf { it.id != entry.id },
                    recipe = s.recipe?.takeIf { it.id != entry.id },
                    removed = entry,
                )
            }
        }
    }

    fun undoRemove() {
        // Without a removed entry there is nothing to restore.
        val entry = state.value.removed ?: return
        write {
            store.restore(entry.id)
            // The undo offer clears only after restore returns. An exception in restore leaves it
            // showing.
            update { it.copy(removed = null) }
        }
    }

    // Hides the undo offer without changing the store.
    fun dismissRemoved() = update { it.copy(removed = null) }

    // ---- Logging from the catalogue ----------------------------------------

    fun startLog(entry: CatalogueEntry) {
        // Null for recipes. With no food, the amount below defaults to "1" serving.
        val food = entry.food
        // A food's first portion seeds the amount ("1 slice"); with none the
        // default is 100 g. Recipes open on one serving.
        val firstPortion = food?.portions?.firstOrNull()?.name
        // Each start gets a new meal id, so every log from this form creates a new diary row.
        update {
            // Example: a food whose first portion is "slice" opens as 1 slice, a food with no
            // portions opens as 100 g weight, and a recipe opens as 1 serving.
            it.copy(
                food = null,
                recipe = null,
                log = LogDraft(
                    mealId = UUID.randomUUID().toString(),
                    kind = entry.kind,
                    id = entry.id,
                    revision = entry.revision,
                    name = entry.name,
                    amount = if (food == null || firstPortion != null) "1" else "100",
                    portion = firstPortion,
                ),
            )
        }
        // A recipe's meal needs each ingredient's food revision loaded before calculation.
        entry.recipe?.let { loadRevisions(it.ingredients.map { line -> line.food }) }
    }

    /**
     * Open one logged meal for correction from the catalogue.
     *
     * Meals without a catalogue source, or without an amount to edit, are not opened.
     */
    fun startCorrection(meal: LoggedMeal) {
        // Meals logged without a catalogue source cannot be reopened here.
        val source = meal.source ?: return
        // The amount comes from servings first, then weight grams, then portion count. A meal with
        // none of them is not opened.
        val amount = source.servings
            ?: (source.amount as? Amount.Weight)?.grams
            ?: (source.amount as? Amount.Portion)?.count
            ?: return
        update {
            // Keeping the meal's id, time and zone lets the next log replace that diary row
            // instead of adding a new one.
            it.copy(
                food = null,
                recipe = null,
                log = LogDraft(
                    mealId = meal.id,
                    kind = source.kind,
                    id = source.id,
                    revision = source.revision,
                    name = meal.name,
                    amount = amount.stripTrailingZeros().toPlainString(),
                    portion = (source.amount as? Amount.Portion)?.name,
                    eatenAtMs = meal.eatenAtMs,
                    correcting = true,
                    zoneId = meal.zoneId,
                ),
            )
        }
        // Fetch the revision-exact source the meal was logged from.
        viewModelScope.launch {
            // Loading works off the main path, so the form shows its loading message until the
            // pinned revision arrives.
            when (source.kind) {
                CatalogueKind.FOOD -> loadRevisions(listOf(FoodRef(source.id, source.revision)))
                // The recipe revision is kept in recipeRevision because the live entry may be a
                // newer revision. Its ingredient foods are then fetched as well.
                CatalogueKind.RECIPE -> store.recipe(source.id, source.revision)?.let { recipe ->
                    update { it.copy(recipeRevision = recipe) }
                    loadRevisions(recipe.ingredients.map(IngredientLine::food))
                }
            }
        }
    }

    // With no log form open the edit is dropped. Unlike the editors, this keeps no save state.
    fun editLog(change: LogDraft.() -> LogDraft) = update { s ->
        when (val l = s.log) {
            null -> s
            else -> s.copy(log = l.change())
        }
    }

    /** The pinned recipe, from the live entry or from the fetched revision. */
    private fun recipeFor(draft: LogDraft): Recipe? =
        state.value.catalogue.entry(draft.id)?.recipe?.takeIf { it.revision == draft.revision }
            ?: state.value.recipeRevision?.takeIf { it.id == draft.id && it.revision == draft.revision }

    /** The diary meal the form describes, without writing it. */
    fun mealOf(draft: LogDraft, atMs: Long, zoneId: String): Result<LoggedMeal> = runCatching {
        // The amount means servings for recipes, the portion count when a portion is set, and
        // grams otherwise.
        val amount = parseDecimal(draft.amount)
            ?.takeIf { it.signum() > 0 }
            ?: throw FoodCalculationException("Enter an amount above 0")
        when (draft.kind) {
            CatalogueKind.FOOD -> {
                // Needs the exact logged revision. Until loadRevisions delivers it, this fails
                // with a loading message.
                val food = foodOf(FoodRef(draft.id, draft.revision))
                    ?: throw FoodCalculationException("Loading ${draft.name}…")
                // A named portion turns the amount into a portion count, e.g. 2 of "slice";
                // without one, 2 means 2 g.
                CatalogueMeals.food(
                    draft.mealId,
                    food,
                    draft.portion?.let { Amount.Portion(it, amount) }
                        ?: Amount.Weight(amount),
                    atMs,
                    zoneId,
                )
            }
            CatalogueKind.RECIPE -> {
                // Resolved from the live entry or the fetched revision, and only when the revision
                // matches the draft's.
                val recipe = recipeFor(draft)
                    ?: throw FoodCalculationException("Loading ${draft.name}…")
                // Ingredient foods are resolved through foodOf, so missing revisions make the
                // calculation fail.
                CatalogueMeals.recipe(
                    draft.mealId,
                    recipe,
                    amount,
                    { foodOf(it) ?: throw FoodCalculationException("Loading ${draft.name}…") },
                    atMs,
                    zoneId,
                )
            }
        }
    }

    /**
     * Log the meal described by the form.
     *
     * Returning false leaves the form as it is. A logged meal keeps the form
     * open, pinned to the meal's time and zone.
     */
    fun log(atMs: Long, zoneId: String): Boolean {
        val draft = state.value.log ?: return false
        // A draft already pinned to a time and zone keeps them. Only a fresh log uses the caller's
        // atMs and zoneId.
        val meal = mealOf(draft, draft.eatenAtMs ?: atMs, draft.zoneId ?: zoneId)
            .getOrNull() ?: return false
        update {
            // Pinning the meal's time and zone makes later logs from the same form describe the
            // same moment.
            it.copy(log = draft.copy(eatenAtMs = meal.eatenAtMs, zoneId = meal.zoneId))
        }
        // The meals provider is called only now, and its result is this method's result.
        return meals().logMeal(meal)
    }

    // Clears the fetched recipe revision along with the form, so it cannot be matched by a later
    // draft. The form's meal draft is released, so a failed log does not block later meal saves.
    fun closeLog() {
        state.value.log?.let { meals().releaseMealDraft(it.mealId) }
        update { it.copy(log = null, recipeRevision = null) }
    }

    // Closes every form, releasing the log form's meal draft as closeLog does. Catalogue, fetched
    // food revisions and the undo offer are kept.
    fun closeEditors() {
        state.value.log?.let { meals().releaseMealDraft(it.mealId) }
        update { it.copy(food = null, recipe = null, log = null, recipeRevision = null) }
    }

    /** Whether a food, recipe or log form is open. */
    val hasOpenForm: Boolean
        get() = state.value.let { it.food != null || it.recipe != null || it.log != null }

    companion object {
        /**
         * The factory-built view model uses the default clock, System.currentTimeMillis.
         */
        fun factory(
            store: FoodCatalogueStore,
            meals: () -> FoodViewModel,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked: whatever modelClass is requested, this factory returns a
            // FoodCatalogueViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FoodCatalogueViewModel(store, meals) as T
        }
    }
}
