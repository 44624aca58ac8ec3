/*
 * The EARTH hub (food diary) and the food catalogue screen. The hub shows the day's meals with
 * their energy and nutrient totals and the eating window, a free-text meal form, the recent meals
 * that refill it, the juices, the entry to the catalogue and the EARTH modules. The catalogue
 * screen lists favourites, recently used entries, foods and recipes, and holds one form at a time:
 * a food, a recipe or juice with its ingredient picker and live preview, or the log form. Both
 * screens keep only the free-text form's fields themselves; every other value comes from
 * FoodViewModel and FoodCatalogueViewModel.
 */
package example.z4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.EatingWindow
import eu.z4.core.model.Element
import eu.z4.core.model.FoodDay
import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.NutrientTotal
import eu.z4.core.model.Nutrients
import eu.z4.core.model.RecipeKind
import eu.z4.core.model.Z4Module

import example.z4.data.CatalogueEntry

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID

/** Route.EARTH: the food diary, the juices, the entry to the catalogue and the EARTH modules. */
@Composable
internal fun EarthScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    // The hub reads from two view models: food supplies the diary, the clock and the zone, and
    // catalogue supplies the juice list and the handoffs to the catalogue screen. The free-text
    // form's fields are the only values kept here.
    val food = app.food
    val catalogue = app.catalogue
    // Each state is collected with the lifecycle, so the hub recomposes whenever the diary, the
    // catalogue or the routines change. Here entries only feeds the juice list, and routines only
    // feeds the module activity rows.
    val diary by food.state.collectAsStateWithLifecycle()
    val entries by catalogue.state.collectAsStateWithLifecycle()
    val routines by app.routines.state.collectAsStateWithLifecycle()
    // The zone turns epoch milliseconds into clock text for the rows and the form. It also turns
    // typed clock times back into milliseconds, so a time shown and a time typed mean the same
    // local moment.
    val zone = food.zoneId()

    // The free-text form: its draft id is the meal's id, a new one for each new meal and the
    // meal's own when one is edited.
    var draftId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Like the draft id, these fields are saveable, so a half-typed meal survives a configuration
    // change.
    var name by rememberSaveable { mutableStateOf("") }
    var portion by rememberSaveable { mutableStateOf("") }
    var energy by rememberSaveable { mutableStateOf("") }
    // The time field starts as the current clock time in the zone, for example "08:05", and
    // newMeal resets it the same way.
    var time by rememberSaveable { mutableStateOf(clockText(food.nowMs(), zone)) }
    // Set when Log meal is pressed and either the time does not parse or saveMeal returns false.
    // fill and picking a recent meal both clear it.
    var refused by rememberSaveable { mutableStateOf(false) }
    // Holds the id of the meal whose move field is open. Because it is a single id, at most one
    // row is in move mode at a time.
    var moving by rememberSaveable { mutableStateOf<String?>(null) }
    // The text of the open move field. It is shared by whichever row is moving and is refilled
    // with that meal's time when a move starts.
    var movedTo by rememberSaveable { mutableStateOf("") }
    // The diary's pending meal save counts only when it belongs to this form's draft. A save
    // started elsewhere, such as the catalogue's log form with its own meal id, shows no status
    // here.
    val save = diary.mealSave?.takeIf { it.draftId == draftId }

    // Loads a meal into the form and makes its id the draft id. Because refused is reset, an
    // earlier refusal is not shown over the new content.
    fun fill(id: String, meal: String, size: String, kcal: String, at: String) {
        // The draft left behind is released, so a failed save of it does not block this one.
        food.releaseMealDraft(draftId)
        draftId = id
        name = meal
        portion = size
        energy = kcal
        time = at
        refused = false
    }

    // A fresh random id, empty fields and the current clock time. It is used by Cancel and after a
    // successful save.
    fun newMeal() = fill(UUID.randomUUID().toString(), "", "", "", clockText(food.nowMs(), zone))

    // A saved meal frees its draft, and the form starts the next meal.
    LaunchedEffect(save?.saved) { if (save?.saved == true && food.releaseMealDraft(draftId)) newMeal() }
    // Leaving the hub closes the form, which releases a failed draft.
    DisposableEffect(Unit) { onDispose { food.releaseMealDraft(draftId) } }

    // Parses H:mm text and places it on the diary's day, not the device date, in the zone, giving
    // epoch milliseconds. For example, "7:30" or "07:30" becomes 07:30 on diary.day. "7:5", "7.30"
    // and blank text give null.
    fun atToday(text: String): Long? =
        parseClock(text)?.let { diary.day.atTime(it).atZone(zone).toInstant().toEpochMilli() }

    // The activity is opened on the routines model before the route changes, so the activity
    // screen is entered with that activity already chosen.
    val openActivity = { id: String ->
        app.routines.openActivity(id)
        model.navigate(Route.ACTIVITY)
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(stringResource(Element.EARTH.title), style = MaterialTheme.typography.headlineMedium) }
        // A load failure is shown as an error notice, but the diary section below still depends on
        // loaded.
        if (diary.loadFailed) item { Notice(stringResource(R.string.food_load_failed), error = true) }
        // The count of unreadable meals is shown only when at least one meal could not be read.
        if (diary.unreadableMeals > 0) {
            item { Notice(stringResource(R.string.food_unreadable, diary.unreadableMeals)) }
        }
        // The write-error notice stays until Dismiss calls clearWriteError.
        if (diary.writeFailed) {
            item {
                Notice(stringResource(R.string.error_save), error = true)
                TextButton(onClick = food::clearWriteError) { Text(stringResource(R.string.food_dismiss)) }
            }
        }
        // The catalogue card is always enabled and only changes the route. No catalogue form is
        // opened from here.
        item {
            val colors = Element.EARTH.tint()
            LibraryCard(
                title = stringResource(R.string.catalogue_title),
                detail = stringResource(R.string.catalogue_detail),
                icon = Element.EARTH.icon,
                tint = colors.fill,
                onTint = colors.onFill,
                enabled = true,
            ) { model.navigate(Route.FOOD_CATALOGUE) }
        }

        item { SectionEyebrow(stringResource(R.string.food_diary_section)) }
        // Until the diary is loaded, a progress indicator replaces the totals, the meals, the form
        // and the recent list. The juices and modules below sit outside this branch and render
        // regardless.
        if (!diary.loaded) {
            item { RetainedProgress() }
        } else {
            // The day is rebuilt from the diary's date, meals and water on each composition, so
            // totals follow every save, move or delete.
            val day = FoodDay.of(diary.day, diary.meals, diary.water)
            // The time since the last meal uses every diary meal and the clock reading taken at
            // composition. Nothing here refreshes it on a timer.
            item { DayTotals(day, EatingWindow.sinceLastMeal(diary.meals, food.nowMs()), zone) }
            if (day.meals.isEmpty()) item { Text(stringResource(R.string.food_no_meals)) }
            // Rows are keyed by meal id. Each row receives the diary's pending delete only when
            // that delete targets it. Edit loads the meal into the free-text form with its energy
            // stripped of trailing zeros, for example 250.00 becomes "250" and a missing value
            // becomes empty. Correct hands the meal to the catalogue instead.
            items(day.meals, key = { it.id }) { meal ->
                MealRow(
                    meal = meal,
                    delete = diary.mealDelete?.takeIf { it.mealId == meal.id },
                    moving = moving == meal.id,
                    movedTo = movedTo,
                    editMove = { movedTo = it },
                    move = {
                        moving = meal.id
                        movedTo = meal.localTime.format(CLOCK)
                    },
                    saveMove = {
                        atToday(movedTo)?.let {
                            // Only a time that parses moves the meal and closes the field. An
                            // unparsable time leaves the row in move mode, with its field marked
                            // as an error.
                            food.moveMeal(meal.id, it)
                            moving = null
                        }
                    },
                    deleteMeal = { food.deleteMeal(meal.id) },
                    clearDelete = food::clearDeleteError,
                    correct = {
                        catalogue.startCorrection(meal)
                        model.navigate(Route.FOOD_CATALOGUE)
                    },
                    edit = {
                        fill(
                            meal.id,
                            meal.name,
                            meal.portion,
                            meal.energyKcal?.stripTrailingZeros()?.toPlainString().orEmpty(),
                            meal.localTime.format(CLOCK),
                        )
                    },
                )
            }

            // The free-text form is part of the loaded branch, so it cannot be filled before the
            // diary has loaded.
            item { SectionEyebrow(stringResource(R.string.food_form_section)) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(R.string.food_name, name, null) { name = it }
                    FormField(R.string.food_portion, portion, null) { portion = it }
                    // Energy is typed as text with a decimal keyboard. Whether it parses is left
                    // to saveMeal, whose false result sets refused.
                    FormField(R.string.food_energy, energy, R.string.food_energy_help, number = true) { energy = it }
                    FormField(R.string.food_time, time, R.string.food_time_help) { time = it }
                    when {
                        // Only one status line shows, checked in order: saving first, then a
                        // failed save with Retry, then a local refusal. A failed save therefore
                        // hides an older refusal.
                        save?.saving == true -> Text(stringResource(R.string.food_saving))
                        save?.failed == true -> {
                            ErrorText(stringResource(R.string.food_save_failed))
                            // Retry goes to the diary's pending save, which this form shows only
                            // while its draft id matches.
                            TextButton(onClick = food::retryMealSave) { Text(stringResource(R.string.retry)) }
                        }
                        refused -> ErrorText(stringResource(R.string.food_refused))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With ||, saveMeal is not called when the time fails to parse. Refused is
                        // then set straight away, without touching the diary.
                        Button(
                            onClick = {
                                val at = atToday(time)
                                refused = at == null || !food.saveMeal(draftId, name, portion, energy, at)
                            },
                            enabled = save?.saving != true,
                        ) { Text(stringResource(R.string.food_log_meal)) }
                        // Cancel starts a new meal through fill, which releases the current draft.
                        // It is disabled during a save, so the draft being saved is not released
                        // while that save runs.
                        TextButton(onClick = ::newMeal, enabled = save?.saving != true) {
                            Text(stringResource(R.string.food_cancel))
                        }
                    }
                }
            }
            // The recent section appears only when the diary has recent meals.
            if (diary.recent.isNotEmpty()) {
                item { SectionEyebrow(stringResource(R.string.food_recent_section)) }
                // Picking a recent meal copies its name, portion and energy but keeps the draft id
                // and the typed time. It refills the current draft rather than starting a new one.
                items(diary.recent, key = { "recent-${it.name}\n${it.portion}" }) { recent ->
                    TextButton(
                        onClick = {
                            name = recent.name
                            portion = recent.portion
                            energy = recent.energyKcal.orEmpty()
                            refused = false
                        },
                    ) {
                        // The label joins only the parts present with " · ", so a meal with no
                        // portion and no energy shows just its name.
                        Text(
                            listOfNotNull(
                                recent.name,
                                recent.portion.takeIf { it.isNotBlank() },
                                recent.energyKcal?.let { stringResource(R.string.food_kcal, it) },
                            ).joinToString(" · "),
                        )
                    }
                }
            }
        }

        // The juice section sits outside the diary's loaded branch and comes from the catalogue
        // state, not the diary.
        item { SectionEyebrow(stringResource(R.string.module_juicing)) }
        // Juices are the catalogue recipes whose kind is JUICE. The "juice-" prefix keeps their
        // keys apart from the meal ids used above.
        items(entries.catalogue.recipes.filter { it.recipe?.kind == RecipeKind.JUICE }, key = { "juice-${it.id}" }) {
            entry ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(entry.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The log form is opened on the catalogue model before navigating, so the
                // catalogue screen opens with that form already showing.
                TextButton(
                    onClick = {
                        catalogue.startLog(entry)
                        model.navigate(Route.FOOD_CATALOGUE)
                    },
                ) { Text(stringResource(R.string.catalogue_log)) }
            }
        }
        // Creates an empty juice draft, then navigates, so the catalogue screen opens on the
        // recipe form.
        item {
            TextButton(
                onClick = {
                    catalogue.newRecipe(RecipeKind.JUICE)
                    model.navigate(Route.FOOD_CATALOGUE)
                },
            ) { Text(stringResource(R.string.catalogue_new_juice)) }
        }
        // The three module calls add their items straight into this list's scope. Only the food
        // module is given a title string here.
        catalogueActivities(this, routines, Z4Module.JUICING, null, openActivity)
        catalogueActivities(this, routines, Z4Module.FOOD, R.string.module_food, openActivity)
        catalogueActivities(this, routines, Z4Module.FASTING, null, openActivity)
        plannedModules(Element.EARTH)
    }
}

/** The day's date, energy and nutrient totals, its eating window and the time since the last meal. */
@Composable
private fun DayTotals(day: FoodDay, sinceLast: Duration?, zone: ZoneId) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The date uses the full localized style of the device's locale.
        Text(day.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), style = MaterialTheme.typography.titleMedium)
        val nutrition = day.nutrition
        // Each total goes through total, so a missing or partial sum reads differently from a
        // complete one.
        Text(stringResource(R.string.food_day_energy, total(nutrition.energy, R.string.food_kcal)))
        Text(
            stringResource(
                R.string.food_day_macros,
                total(nutrition.protein, R.string.food_grams),
                total(nutrition.carbohydrate, R.string.food_grams),
                total(nutrition.fat, R.string.food_grams),
            ),
        )
        // Without a window from EatingWindow.of, the line is left out. Its length is shown as
        // whole hours plus the minute part, for example 9 h 35 min gives 9 and 35.
        EatingWindow.of(day)?.let { window ->
            Text(
                stringResource(
                    R.string.food_eating_window,
                    clockText(window.firstMealAtMs, zone),
                    clockText(window.lastMealAtMs, zone),
                    window.length.toHours().toInt(),
                    window.length.toMinutesPart(),
                ),
            )
        }
        // With no previous meal, the duration is null and the line is left out.
        sinceLast?.let {
            Text(stringResource(R.string.food_since_last, it.toHours().toInt(), it.toMinutesPart()))
        }
    }
}

/** A day total in its [unit]: the known sum, marked partial when some meals lack the value, or a dash. */
@Composable
private fun total(total: NutrientTotal, unit: Int): String = when {
    // A total with no value from any meal reads as the dash from shown(null), not as zero.
    !total.hasAnyValue -> shown(null)
    // A partial total wraps the unit string in food_partial. For example, a known 1234.56 kcal
    // becomes the kcal text for "1234.6", marked partial.
    total.partial -> stringResource(R.string.food_partial, stringResource(unit, shown(total.known)))
    else -> stringResource(unit, shown(total.known))
}

/**
 * One diary meal: its name, time, portion and energy, with move, delete and either correct (a
 * catalogue meal) or edit (a free-text meal).
 */
@Composable
private fun MealRow(
    meal: LoggedMeal,
    delete: MealDelete?,
    moving: Boolean,
    movedTo: String,
    editMove: (String) -> Unit,
    move: () -> Unit,
    saveMove: () -> Unit,
    deleteMeal: () -> Unit,
    clearDelete: () -> Unit,
    correct: () -> Unit,
    edit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(meal.name, style = MaterialTheme.typography.titleMedium)
        // The energy part is never null: a missing energy falls back to the food_kcal_unknown
        // text, so every row shows time and energy even without a portion.
        Text(
            listOfNotNull(
                meal.localTime.format(CLOCK),
                meal.portion.takeIf { it.isNotBlank() },
                meal.energyKcal?.let { stringResource(R.string.food_kcal, shown(it)) }
                    ?: stringResource(R.string.food_kcal_unknown),
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The move field marks itself as an error whenever its text is not an H:mm time, matching
        // the check saveMove uses.
        if (moving) {
            OutlinedTextField(
                value = movedTo,
                onValueChange = editMove,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.food_move_at)) },
                supportingText = { Text(stringResource(R.string.food_move_help)) },
                isError = parseClock(movedTo) == null,
                singleLine = true,
            )
        }
        when {
            // Deleting and failed are checked in that order. A failed delete keeps its message
            // until clearDelete is called.
            delete?.deleting == true -> Text(stringResource(R.string.food_deleting))
            delete?.failed == true -> {
                ErrorText(stringResource(R.string.food_delete_failed))
                TextButton(onClick = clearDelete) { Text(stringResource(R.string.food_dismiss)) }
            }
        }
        Row {
            // The move button turns into a save button while this row is moving. There is no
            // separate cancel, so the field closes only when a time that parses is saved.
            if (moving) {
                TextButton(onClick = saveMove) { Text(stringResource(R.string.food_move_save)) }
            } else {
                TextButton(onClick = move) { Text(stringResource(R.string.food_move)) }
            }
            // Delete is disabled while this meal's delete runs, so it cannot be started twice.
            TextButton(onClick = deleteMeal, enabled = delete?.deleting != true) {
                Text(stringResource(R.string.food_delete))
            }
            // A meal with a source came from the catalogue and is corrected there. A meal without
            // one is edited in the hub's free-text form.
            if (meal.source != null) {
                TextButton(onClick = correct) { Text(stringResource(R.string.food_correct)) }
            } else {
                TextButton(onClick = edit) { Text(stringResource(R.string.food_edit)) }
            }
        }
    }
}

/** Route.FOOD_CATALOGUE: the catalogue's sections, or the one form that is open. */
@Composable
internal fun FoodCatalogueScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val catalogue = app.catalogue
    val food = app.food
    // Read here, not only inside the list, so the back handler below follows every form change.
    val ui = catalogue.state.collectAsStateWithLifecycle().value
    // The diary is read so the log form can show the save of the meal it creates.
    val diary by food.state.collectAsStateWithLifecycle()
    // Back closes an open form before it leaves the screen.
    BackHandler(enabled = catalogue.hasOpenForm) { catalogue.closeEditors() }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(stringResource(R.string.catalogue_title), style = MaterialTheme.typography.headlineMedium) }
        // The notices stay above any open form, so load, read and write problems remain visible
        // while editing.
        if (ui.loadFailed) item { Notice(stringResource(R.string.catalogue_load_failed), error = true) }
        if (ui.catalogue.unreadable > 0) {
            item { Notice(stringResource(R.string.catalogue_unreadable, ui.catalogue.unreadable)) }
        }
        if (ui.writeFailed) item { Notice(stringResource(R.string.catalogue_write_failed), error = true) }
        // A removed entry keeps its notice, with undo and dismiss, until one of them is used.
        ui.removed?.let { removed ->
            item {
                Notice(stringResource(R.string.catalogue_removed, removed.name))
                Row {
                    TextButton(onClick = catalogue::undoRemove) { Text(stringResource(R.string.catalogue_undo)) }
                    TextButton(onClick = catalogue::dismissRemoved) { Text(stringResource(R.string.food_dismiss)) }
                }
            }
        }
        // The drafts are copied into locals so the null checks in the when below let each branch
        // pass a non-null draft.
        val foodDraft = ui.food
        val recipeDraft = ui.recipe
        val logDraft = ui.log
        // Drafts are checked in the order food, recipe, log, and only the first present is shown.
        // While a form is open, the new buttons and the sections are hidden.
        when {
            foodDraft != null -> item { FoodForm(foodDraft, catalogue, ui) }
            recipeDraft != null -> item { RecipeForm(recipeDraft, catalogue, ui) }
            logDraft != null -> item {
                // The log form receives the diary's save only when its draft id is the log draft's
                // meal id.
                LogForm(logDraft, catalogue, food, diary.mealSave?.takeIf { it.draftId == logDraft.mealId })
            }
            else -> {
                item {
                    Row {
                        TextButton(onClick = catalogue::newFood) { Text(stringResource(R.string.catalogue_new_food)) }
                        // newRecipe is called without a kind here and with JUICE on the next
                        // button. Which form that opens is decided by the view model.
                        TextButton(onClick = { catalogue.newRecipe() }) {
                            Text(stringResource(R.string.catalogue_new_recipe))
                        }
                        TextButton(onClick = { catalogue.newRecipe(RecipeKind.JUICE) }) {
                            Text(stringResource(R.string.catalogue_new_juice))
                        }
                    }
                }
                // The sections wait for the catalogue to load, but the new buttons above them are
                // usable at once.
                if (!ui.loaded) {
                    item { RetainedProgress() }
                } else {
                    // Each section prefixes its keys, so an entry appearing in more than one list
                    // still gets a distinct key in the lazy list.
                    section("favourite", R.string.catalogue_favourites, ui.catalogue.favourites, catalogue)
                    // recent() is called on each composition, unlike the other lists, which are
                    // read as properties.
                    section("recent", R.string.catalogue_recent, ui.catalogue.recent(), catalogue)
                    section("food", R.string.catalogue_foods, ui.catalogue.foods, catalogue)
                    section("recipe", R.string.catalogue_recipes, ui.catalogue.recipes, catalogue)
                }
            }
        }
    }
}

/** One titled list of entries; an empty foods or recipes list says so, other empty lists are left out. */
private fun LazyListScope.section(
    prefix: String,
    title: Int,
    entries: List<CatalogueEntry>,
    catalogue: FoodCatalogueViewModel,
) {
    // An empty favourites or recent list adds nothing, not even its heading. Foods and recipes
    // always show their heading.
    if (entries.isEmpty() && prefix != "food" && prefix != "recipe") return
    item { SectionEyebrow(stringResource(title)) }
    // For foods and recipes, the empty message stands in for rows.
    if (entries.isEmpty()) item { Text(stringResource(R.string.catalogue_empty)) }
    items(entries, key = { "$prefix-${it.id}" }) { entry -> EntryRow(entry, catalogue) }
}

/** One catalogue entry with log, edit, favourite and remove. */
@Composable
private fun EntryRow(entry: CatalogueEntry, catalogue: FoodCatalogueViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(entry.name, style = MaterialTheme.typography.titleMedium)
        // An entry without a recipe is treated as a food, which chooses both the detail line and
        // the edit form.
        val recipe = entry.recipe
        Text(
            when {
                // A food's detail is its energy per 100 g, or a dash when the food or its energy
                // is missing.
                recipe == null -> stringResource(R.string.catalogue_food_detail, shown(entry.food?.nutrientsPer100g?.kcal))
                // Juices and other recipes both show their yield in servings, each with its own
                // text.
                recipe.kind == RecipeKind.JUICE -> stringResource(R.string.catalogue_juice_detail, shown(recipe.yieldServings))
                else -> stringResource(R.string.catalogue_recipe_detail, shown(recipe.yieldServings))
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row {
            TextButton(onClick = { catalogue.startLog(entry) }) { Text(stringResource(R.string.catalogue_log)) }
            // Edit opens the food form or the recipe form according to whether the entry has a
            // recipe.
            TextButton(
                onClick = { if (recipe == null) catalogue.editFood(entry) else catalogue.editRecipe(entry) },
            ) { Text(stringResource(R.string.catalogue_edit)) }
            // The button sets the opposite of the entry's current favourite flag, and its label
            // follows that flag.
            TextButton(onClick = { catalogue.setFavourite(entry, !entry.favourite) }) {
                Text(stringResource(if (entry.favourite) R.string.catalogue_unfavourite else R.string.catalogue_favourite))
            }
            TextButton(onClick = { catalogue.remove(entry) }) { Text(stringResource(R.string.catalogue_remove)) }
        }
    }
}

/** The food form: name, nutrients per 100 g and one gram portion, checked as typed. */
@Composable
private fun FoodForm(draft: FoodDraft, catalogue: FoodCatalogueViewModel, ui: FoodCatalogueUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A base revision of 0 marks a draft never stored, so the title reads as a new food rather
        // than an edit.
        Text(
            stringResource(if (draft.baseRevision == 0) R.string.catalogue_new_food else R.string.catalogue_edit_food),
            style = MaterialTheme.typography.titleLarge,
        )
        // Each field hands editFoodDraft a copy with one field changed, so every keystroke goes
        // through the view model and comes back in the draft.
        FormField(R.string.catalogue_name, draft.name, null) { catalogue.editFoodDraft { copy(name = it) } }
        FormField(R.string.catalogue_kcal, draft.kcal, R.string.catalogue_per_100g, number = true) {
            catalogue.editFoodDraft { copy(kcal = it) }
        }
        FormField(R.string.catalogue_protein, draft.protein, R.string.catalogue_per_100g, number = true) {
            catalogue.editFoodDraft { copy(protein = it) }
        }
        FormField(R.string.catalogue_carbohydrate, draft.carbohydrate, R.string.catalogue_per_100g, number = true) {
            catalogue.editFoodDraft { copy(carbohydrate = it) }
        }
        FormField(R.string.catalogue_fat, draft.fat, R.string.catalogue_per_100g, number = true) {
            catalogue.editFoodDraft { copy(fat = it) }
        }
        FormField(R.string.catalogue_portion, draft.portionName, R.string.catalogue_portion_help) {
            catalogue.editFoodDraft { copy(portionName = it) }
        }
        FormField(R.string.catalogue_portion_grams, draft.portionGrams, R.string.catalogue_portion_grams_help, number = true) {
            catalogue.editFoodDraft { copy(portionGrams = it) }
        }
        // A stored draft error wins. Otherwise, the failure message of foodItemOf on the current
        // draft is shown, so the fields are checked on every composition. Reopen looks up the
        // stored entry by the draft's id and does nothing if it is gone.
        DraftStatus(draft.save, draft.error ?: catalogue.foodItemOf(draft).exceptionOrNull()?.message) {
            ui.catalogue.entry(draft.id)?.let(catalogue::editFood)
        }
        // Cancel closes the editors, which drops the open draft from the state that chooses this
        // form.
        SaveButtons(draft.save, catalogue::saveFood, catalogue::closeEditors)
    }
}

/** The recipe or juice form: ingredients in grams with their picker, servings, steps and a live preview. */
@Composable
private fun RecipeForm(draft: RecipeDraft, catalogue: FoodCatalogueViewModel, ui: FoodCatalogueUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The juice flag changes only the title. The fields are the same for both kinds.
        val juice = draft.kind == RecipeKind.JUICE
        Text(
            stringResource(
                when {
                    // The new-draft cases are checked first. An unsaved juice gets the new-juice
                    // title, and an unsaved recipe of any other kind gets the new-recipe title.
                    draft.baseRevision == 0 && juice -> R.string.catalogue_new_juice
                    draft.baseRevision == 0 -> R.string.catalogue_new_recipe
                    juice -> R.string.catalogue_edit_juice
                    else -> R.string.catalogue_edit_recipe
                },
            ),
            style = MaterialTheme.typography.titleLarge,
        )
        FormField(R.string.catalogue_recipe_title, draft.title, null) { catalogue.editRecipeDraft { copy(title = it) } }
        // Servings are kept as text, and the preview below reports any problem with them.
        FormField(R.string.catalogue_servings, draft.servings, null, number = true) {
            catalogue.editRecipeDraft { copy(servings = it) }
        }
        SectionEyebrow(stringResource(R.string.catalogue_ingredients))
        // Ingredient lines are addressed by line.key for grams, removal and refresh.
        draft.lines.forEach { line ->
            // Each line's grams field is labelled with its food's name.
            OutlinedTextField(
                value = line.grams,
                onValueChange = { catalogue.setIngredientGrams(line.key, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(line.name) },
                supportingText = { Text(stringResource(R.string.catalogue_grams)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Row {
                TextButton(onClick = { catalogue.removeIngredient(line.key) }) {
                    Text(stringResource(R.string.catalogue_remove))
                }
                // Use newer appears only when newerFood finds a different current food for this
                // line.
                if (catalogue.newerFood(line) != null) {
                    TextButton(onClick = { catalogue.useCurrentFood(line.key) }) {
                        Text(stringResource(R.string.catalogue_use_newer))
                    }
                }
            }
        }
        // The picker lists catalogue foods only, never recipes. Picking one adds an ingredient but
        // does not close the picker.
        if (draft.picking) {
            // With no foods in the catalogue, the picker shows a message and only its close
            // button.
            if (ui.catalogue.foods.isEmpty()) Text(stringResource(R.string.catalogue_no_foods))
            ui.catalogue.foods.forEach { entry ->
                TextButton(onClick = { catalogue.addIngredient(entry) }) { Text(entry.name) }
            }
            TextButton(onClick = { catalogue.editRecipeDraft { copy(picking = false) } }) {
                Text(stringResource(R.string.catalogue_close))
            }
        } else {
            TextButton(onClick = { catalogue.editRecipeDraft { copy(picking = true) } }) {
                Text(stringResource(R.string.catalogue_add_ingredient))
            }
        }
        // The steps field is not single-line, so steps can span several lines.
        OutlinedTextField(
            value = draft.steps,
            onValueChange = { catalogue.editRecipeDraft { copy(steps = it) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.catalogue_steps)) },
            supportingText = { Text(stringResource(R.string.catalogue_steps_help)) },
        )
        // The preview is recomputed on each composition. On success, it gives the whole recipe's
        // nutrients and one serving's nutrients.
        val preview = catalogue.recipePreview(draft)
        preview.onSuccess { (whole, serving) ->
            Text(stringResource(R.string.catalogue_preview_total, nutrientsText(whole)))
            Text(stringResource(R.string.catalogue_preview_serving, nutrientsText(serving)))
        }
        // The preview's failure message is shown on its own line, apart from the save status.
        val problem = preview.exceptionOrNull()?.message
        problem?.let { ErrorText(it) }
        // A stored draft error equal to the preview problem is dropped, so the same message is not
        // shown twice.
        DraftStatus(draft.save, draft.error?.takeIf { it != problem }) {
            ui.catalogue.entry(draft.id)?.let(catalogue::editRecipe)
        }
        SaveButtons(draft.save, catalogue::saveRecipe, catalogue::closeEditors)
    }
}

/**
 * The log form: the amount of a food or recipe with the meal it makes, and the state of the meal's
 * save in the diary ([save] is the diary's save of this form's meal).
 */
@Composable
private fun LogForm(draft: LogDraft, catalogue: FoodCatalogueViewModel, food: FoodViewModel, save: MealSave?) {
    // The refusal is remembered per meal id, so opening another log draft starts without one.
    var refused by remember(draft.mealId) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The same form logs a new meal or corrects a logged one, and only the title and save
        // label change.
        Text(
            stringResource(if (draft.correcting) R.string.catalogue_correct_title else R.string.catalogue_log_title, draft.name),
            style = MaterialTheme.typography.titleLarge,
        )
        OutlinedTextField(
            value = draft.amount,
            onValueChange = { catalogue.editLog { copy(amount = it) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.catalogue_amount)) },
            supportingText = {
                Text(
                    when {
                        // The amount's unit follows the entry: servings for a recipe, the named
                        // portion for a food that has one, and grams otherwise.
                        draft.kind == CatalogueKind.RECIPE -> stringResource(R.string.catalogue_amount_servings)
                        draft.portion != null -> stringResource(R.string.catalogue_amount_portions, draft.portion)
                        else -> stringResource(R.string.catalogue_grams)
                    },
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        // The meal is rebuilt from the draft, the current time and the zone id on each
        // composition. It shows its known nutrients or the failure message as the amount is typed.
        catalogue.mealOf(draft, food.nowMs(), food.zoneId().id)
            .onSuccess { Text(nutrientsText(it.knownNutrients)) }
            .onFailure { ErrorText(it.message.orEmpty()) }
        when {
            save?.saving == true -> Text(stringResource(R.string.food_saving))
            save?.failed == true -> {
                ErrorText(stringResource(R.string.food_save_failed))
                TextButton(onClick = food::retryMealSave) { Text(stringResource(R.string.retry)) }
            }
            save?.saved == true -> Text(stringResource(R.string.food_saved))
            refused -> ErrorText(stringResource(R.string.catalogue_log_refused))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // log returns false when it refuses the draft, and that result sets the refusal shown
            // above.
            Button(
                onClick = { refused = !catalogue.log(food.nowMs(), food.zoneId().id) },
                enabled = save?.saving != true,
            ) {
                Text(stringResource(if (draft.correcting) R.string.catalogue_correct_save else R.string.catalogue_log_save))
            }
            // Close leaves the log form without touching any save already started in the diary.
            TextButton(onClick = catalogue::closeLog) { Text(stringResource(R.string.catalogue_close)) }
        }
    }
}

/** A food or recipe draft's save state; a conflict offers to reopen the stored entry. */
@Composable
private fun DraftStatus(save: DraftSave, message: String?, reopen: () -> Unit) {
    // NONE and INVALID add no status line. An invalid draft is explained only by the message
    // passed in.
    when (save) {
        DraftSave.SAVING -> Text(stringResource(R.string.catalogue_saving))
        DraftSave.FAILED -> ErrorText(stringResource(R.string.error_save))
        // A conflict offers reopen, which loads the stored entry into the form in place of this
        // draft.
        DraftSave.CONFLICT -> {
            ErrorText(stringResource(R.string.catalogue_conflict))
            TextButton(onClick = reopen) { Text(stringResource(R.string.catalogue_reopen)) }
        }
        DraftSave.NONE, DraftSave.INVALID -> Unit
    }
    // The message is shown whatever the save state, after the status line.
    message?.let { ErrorText(it) }
}

/** Save, disabled while a save runs, and cancel, which closes the form. */
@Composable
private fun SaveButtons(save: DraftSave, onSave: () -> Unit, cancel: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Save is disabled only during SAVING, so a failed, conflicting or invalid draft can be
        // saved again.
        Button(onClick = onSave, enabled = save != DraftSave.SAVING) { Text(stringResource(R.string.catalogue_save)) }
        TextButton(onClick = cancel) { Text(stringResource(R.string.catalogue_cancel)) }
    }
}

/** A one-line text field with its label and optional help. */
@Composable
private fun FormField(label: Int, value: String, help: Int?, number: Boolean = false, change: (String) -> Unit) {
    // Help is optional: with no help resource, supportingText is null and no supporting line is
    // drawn.
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = help?.let { { Text(stringResource(it)) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = true,
    )
}

/** Energy and the three macros of [nutrients]. */
@Composable
private fun nutrientsText(nutrients: Nutrients): String = stringResource(
    R.string.catalogue_nutrients,
    shown(nutrients.kcal),
    shown(nutrients.proteinG),
    shown(nutrients.carbohydrateG),
    shown(nutrients.fatG),
)

/** A figure to one decimal place without trailing zeros, or a dash when unknown. */
private fun shown(value: BigDecimal?): String =
    value?.setScale(1, RoundingMode.HALF_UP)?.stripTrailingZeros()?.toPlainString() ?: "–"

/**
 * Clock text is always two-digit 24-hour, for example 07:05, so a filled time field parses again
 * as H:mm.
 */
private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Converts epoch milliseconds to the wall-clock time in the zone. For example, an instant at 06:05
 * UTC in a zone two hours ahead gives "08:05".
 */
private fun clockText(ms: Long, zone: ZoneId): String = Instant.ofEpochMilli(ms).atZone(zone).format(CLOCK)

/** A time typed as H:mm, or null when it is not one. */
private fun parseClock(text: String): LocalTime? =
    runCatching { LocalTime.parse(text.trim(), DateTimeFormatter.ofPattern("H:mm")) }.getOrNull()
