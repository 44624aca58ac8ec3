/*
 * The FIRE job through MainActivity: a move set configured on MOVE_SETUP (an empty field is
 * refused), previewed, saved under a name, shown on FIRE, removed and undone, removed again,
 * restored from the archive, and opened to run on BREATHE. Then the archive keeps its place when a
 * move far down it is restored.
 */
package example.z4

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import example.z4.data.PracticeDatabase
import example.z4.data.RoomSavedMoveStore
import example.z4.data.SavedMoveCreate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric runs this test on the JVM with a fixed 411 by 891 dp window, so what shows on screen
 * and what needs scrolling is the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FireJobTest {
    /**
     * The rule starts MainActivity before each test, and its activity gives the application and
     * database that both tests use.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithText needs exactly one node whose whole text matches, so this fails if the label
     * is missing or appears twice.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Matches by substring, so a label inside longer text counts. With present = false it waits
     * until every match is gone, and it throws after 5 seconds.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun aConfiguredMoveIsSavedRemovedRestoredAndRunsOnBreathe() {
        tap("Fire")
        tap("Set up your move")
        // Emptying Repetitions must disable Preview. Entering 12 and 3 turns it back on, and the
        // preview then reads 3 sets of 12 with a 10 s rest that the test never enters.
        rule.onNodeWithText("Repetitions").performTextReplacement("")
        rule.onNodeWithText("Preview").assertIsNotEnabled()
        rule.onNodeWithText("Repetitions").performTextReplacement("12")
        rule.onNodeWithText("Sets").performTextReplacement("3")
        tap("Preview")
        rule.onNodeWithText("3 sets of 12 repetitions, 10 s rest").assertExists()
        rule.onNodeWithText("Name").performTextReplacement("Leg day")
        tap("Save this move")
        waitFor("Saved \u201cLeg day\u201d.")
        pressBack()

        // Remove is found by its exact text, so Leg day must be the only saved move on FIRE at
        // this point.
        tap("Remove")
        waitFor("Open Leg day", present = false)
        tap("Undo removing \u201cLeg day\u201d")
        waitFor("Open Leg day")
        tap("Remove")
        waitFor("Open Leg day", present = false)
        // The archive lists the removed move. Opening it there restores it, so the archive ends up
        // empty.
        tap("Removed moves")
        waitFor("Open Leg day")
        tap("Open Leg day")
        waitFor("No removed moves.")
        pressBack()

        waitFor("Open Leg day")
        tap("Open Leg day")
        val model = (rule.activity.application as Z4Application).sessions
        // The open finishes on the main looper after the store read, which only the UI waits run.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); model.state.value.route == Route.BREATHE }
        assertEquals("Leg day", model.state.value.session.plan.title)
    }

    @Test
    fun theArchiveKeepsItsPlaceWhenAMoveFarDownIsRestored() {
        // Writes through the same database the app reads, so the twelve archived moves exist
        // before FIRE is opened.
        val db = PracticeDatabase.get(rule.activity)
        val store = RoomSavedMoveStore(db)
        // Every saved move reuses this one plan, because only the archive's scroll position is
        // under test.
        val plan = SessionPlan(
            "move-set", "Move set", 1, Pillar.MOVE,
            listOf(
                PhaseSpec("set", PhaseType.REPS, CompletionMode.USER, targetReps = 5),
                PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER),
                PhaseSpec("in", PhaseType.INHALE, CompletionMode.TIMED, durationMs = 4_000),
            ),
        )
        // The finally block clears the tables even when an assertion fails, so these rows cannot
        // reach another test.
        try {
            runBlocking {
                for (n in 1L..12L) {
                    val setup = store.createSavedMove(SavedMoveCreate(UUID(0, n).toString(), "Move $n", plan, n))
                    // Archives each move at the revision its create call returned.
                    store.archiveSavedMove(setup.id, setup.revision, true)
                }
            }
            tap("Fire")
            tap("Removed moves")
            // Scrolls the one scrollable list until Move 1 is in view, far down the archive.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Open Move 1"))
            tap("Open Move 1")
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Open Move 1").fetchSemanticsNodes().isEmpty() }
            // If Move 2 is still displayed and the intro text at the top is not, the list kept its
            // place instead of jumping back to the top.
            rule.onNodeWithText("Open Move 2").assertIsDisplayed()
            rule.onNodeWithText("Moves you removed stay here and can still be opened.").assertIsNotDisplayed()
        } finally {
            // Room refuses clearAllTables on the main thread, and Robolectric runs the test there,
            // so this runs on IO.
            runBlocking(Dispatchers.IO) { db.clearAllTables() }
        }
    }
}
