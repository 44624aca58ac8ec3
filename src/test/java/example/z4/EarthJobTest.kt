/*
 * The EARTH job through MainActivity: a food and a recipe using it are created in the catalogue, a
 * serving is logged from it and shows in the diary with its energy, is corrected and deleted, and a
 * free-text meal is logged. Then the rules no store test covers: a removed entry closes its editor,
 * leaves the catalogue and comes back on undo; edits made while a save runs outlive its conflict.
 */
package example.z4

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.room.withTransaction
import androidx.test.espresso.Espresso.pressBack
import eu.z4.core.model.FoodItem
import eu.z4.core.model.Nutrients
import example.z4.data.FoodDatabase
import java.math.BigDecimal
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EarthJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as Z4Application

    @Before
    fun clear() {
        val db = FoodDatabase.get(app)
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Scrolls the screen's list to [text] and taps it. */
    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun type(label: String, text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performTextReplacement(text)
    }

    /** Back closes the open form, then leaves the catalogue for EARTH. */
    private fun back() {
        pressBack()
        waitFor("New food")
        pressBack()
    }

    /** Runs the main looper until [done] holds; store work runs on real IO threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aRecipeServingIsLoggedCorrectedAndDeletedThenAFreeTextMealIsLogged() {
        tap("Earth")
        tap("Food catalogue")
        tap("New food")
        type("Name", "Oats")
        type("Kcal", "380")
        tap("Save")
        waitFor("380 kcal per 100 g")

        tap("New recipe")
        type("Title", "Porridge")
        type("Servings", "2")
        tap("Add ingredient")
        tap("Oats")
        type("Oats", "80")
        waitFor("One serving: 152 kcal")
        tap("Save")
        waitFor("Recipe · 2 servings")

        rule.onAllNodesWithText("Log")[1].performClick()
        tap("Log to diary")
        waitFor("Saved in the diary.")
        back()
        waitFor("1 of 2 servings · 152 kcal")
        rule.onNodeWithText("Energy: 152 kcal").assertExists()

        tap("Correct")
        type("Amount", "2")
        tap("Save correction")
        waitFor("Saved in the diary.")
        back()
        waitFor("Energy: 304 kcal")
        tap("Delete")
        waitFor("No meals logged today.")

        type("Name", "Apple")
        type("Energy", "52")
        tap("Log meal")
        waitFor("Energy: 52 kcal")
    }

    @Test
    fun aRemovedEntryClosesItsEditorAndComesBackOnUndo() {
        val catalogue = app.catalogue
        val oats = FoodItem("user-5b0c1a8e-2d7f-4c1e-9a63-0e4f2b8d7c15", 1, "Oats", Nutrients(BigDecimal("380")))
        runBlocking { catalogue.store.saveFood("earth-r1", null, oats, 10) }
        until { catalogue.state.value.catalogue.entries.isNotEmpty() }
        val entry = catalogue.state.value.catalogue.entries.single()
        catalogue.editFood(entry)

        catalogue.remove(entry)
        until { catalogue.state.value.removed == entry }
        until { catalogue.state.value.catalogue.entries.isEmpty() }
        assertEquals(null, catalogue.state.value.food)

        catalogue.undoRemove()
        until { catalogue.state.value.catalogue.entries.isNotEmpty() }
        assertEquals(null, catalogue.state.value.removed)
        assertEquals(oats, catalogue.state.value.catalogue.entries.single().food)
        assertEquals(false, catalogue.state.value.writeFailed)
    }

    /** Runs [block] while another transaction holds the food database, so a save in it waits as a slow one does. */
    private fun whileTheDatabaseIsHeld(block: () -> Unit) {
        val held = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        val db = FoodDatabase.get(app)
        thread { runBlocking { db.withTransaction { held.complete(Unit); release.await() } } }
        runBlocking { withTimeout(5_000) { held.await() } }
        try {
            block()
        } finally {
            release.complete(Unit)
        }
    }

    @Test
    fun editsMadeWhileASaveRunsOutliveItsConflict() {
        val catalogue = app.catalogue
        val oats = FoodItem("user-5b0c1a8e-2d7f-4c1e-9a63-0e4f2b8d7c15", 1, "Oats", Nutrients(BigDecimal("380")))
        runBlocking { catalogue.store.saveFood("earth-c1", null, oats, 10) }
        until { catalogue.state.value.catalogue.entries.isNotEmpty() }

        // A new food whose id is taken elsewhere before its save lands: the save conflicts.
        catalogue.newFood()
        catalogue.editFoodDraft { copy(name = "Rye") }
        val rye = catalogue.foodItemOf(catalogue.state.value.food!!).getOrThrow()
        runBlocking { catalogue.store.saveFood("earth-c2", null, rye, 20) }
        whileTheDatabaseIsHeld {
            catalogue.saveFood()
            catalogue.editFoodDraft { copy(kcal = "335") }
        }
        until { catalogue.state.value.food?.save == DraftSave.CONFLICT }
        assertEquals("335", catalogue.state.value.food?.kcal)

        // The same for a recipe.
        catalogue.newRecipe()
        catalogue.addIngredient(catalogue.state.value.catalogue.entries.first { it.id == oats.id })
        catalogue.editRecipeDraft { copy(title = "Porridge") }
        val porridge = catalogue.recipeOf(catalogue.state.value.recipe!!).getOrThrow()
        runBlocking { catalogue.store.saveRecipe("earth-c3", null, porridge, 30) }
        whileTheDatabaseIsHeld {
            catalogue.saveRecipe()
            catalogue.editRecipeDraft { copy(servings = "3") }
        }
        until { catalogue.state.value.recipe?.save == DraftSave.CONFLICT }
        assertEquals("3", catalogue.state.value.recipe?.servings)
    }
}
