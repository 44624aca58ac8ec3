/*
 * The WATER job through MainActivity: a preset amount changes the day total and is undone, a
 * custom amount is added, corrected and deleted from the history, and a cold entry and a sleep
 * night are saved and listed in their histories. The store rules (replayed additions, stale
 * corrections) are in RoomFoodStoreTest and the summaries in HydrationSummariesTest.
 */
package example.z4

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 411 by 891 dp screen, so the same nodes start on screen and need the same
 * scrolling on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WaterJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * fetchSemanticsNodes only collects matches without asserting, so a missing text gives false
     * instead of failing. That lets it serve as a wait condition.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil polls for up to 10 seconds and fails the test with a timeout if the text never
     * shows.
     */
    private fun await(text: String) = rule.waitUntil(10_000) { shows(text) }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Text fields are found by their label text among nodes that accept text input;
     * performTextReplacement replaces any text already in the field.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * The scrollable container scrolls until a node with the given text is composed. Rows further
     * down the screen cannot be clicked before this.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun waterIsLoggedCorrectedAndTheJournalsKeepTheirEntries() {
        // runCatching turns a failed enabled-check into false, so the wait covers both a Water
        // button that does not exist yet and one that is still disabled.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Water").assertIsEnabled() }.isSuccess }
        tap("Water")
        await("+250 ml")
        tap("+250 ml")
        await("Today: 250 ml")
        tap("Undo")
        // Undo takes back the 250 ml preset, so the day total returns to 0.
        await("Today: 0 ml")

        tap("Custom amount")
        // Saving with the amount field still empty must bring up the validation message and save
        // nothing.
        tap("Save")
        await("Enter 1 to 3000 ml and a valid date and time.")
        type("Amount (ml)", "300")
        tap("Save")
        await("Today: 300 ml")
        tap("Show water history")
        await("300 ml")
        tap("Edit")
        type("Amount (ml)", "400")
        tap("Save")
        await("Today: 400 ml")
        tap("Edit")
        tap("Delete")
        // Delete in the edit dialog removes the corrected 400 ml entry, so the day total returns
        // to 0.
        await("Today: 0 ml")

        scrollTo("Show cold history")
        // Two sections show an "Add" button; the first in tree order is taken as the cold entry's.
        rule.onAllNodesWithText("Add").onFirst().performClick()
        type("Type, e.g. cold shower", "Ice bath")
        type("Start time (HH:MM)", "07:15")
        type("Duration (seconds)", "90")
        tap("Save")
        // The cold dialog's title disappearing shows the save went through and the dialog closed.
        rule.waitUntil(10_000) { !shows("Log cold exposure") }
        tap("Show cold history")
        await("Ice bath")

        scrollTo("Show sleep history")
        // The last "Add" node is taken as the sleep section's button.
        rule.onAllNodesWithText("Add").onLast().performClick()
        type("Bedtime (HH:MM)", "23:00")
        type("Wake time (HH:MM)", "06:45")
        tap("Save")
        rule.waitUntil(10_000) { !shows("Sleep night") }
        scrollTo("Show sleep history")
        tap("Show sleep history")
        // From 23:00 to 06:45 the night crosses midnight and lasts 7 h 45 min. Scrolling to that
        // text fails the test if no history row shows it.
        scrollTo("7 h 45 min 0 s")
    }
}
