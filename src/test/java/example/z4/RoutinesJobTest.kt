/*
 * The activities-and-routines job through MainActivity: a catalogue activity opened from FIRE,
 * changed and started on BREATHE; a routine built from two activities, saved, run, duplicated,
 * removed and restored.
 */
package example.z4

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed window size keeps the scroll-then-tap steps below working the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoutinesJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the app's sessions model on each use, so it never holds a stale copy.
     */
    private val sessions get() = (rule.activity.application as Z4Application).sessions

    /**
     * Needs exactly one scrollable node on screen. index picks among several nodes with the same
     * text, counted from the first match.
     */
    private fun tap(text: String, index: Int = 0) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onAllNodesWithText(text)[index].performClick()
    }

    /**
     * Counts exact matches and waits until the count equals count, so count 0 waits for the text
     * to disappear.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    private fun waitForBreathe() = rule.waitUntil(5_000) { sessions.state.value.route == Route.BREATHE }

    @Test
    fun startAnActivityThenBuildRunDuplicateAndRemoveARoutine() {
        rule.onNodeWithText("Fire").performClick()
        waitFor("Jumping jacks")
        tap("Jumping jacks")
        // Matching an editable field with this text finds the input, not a label with the same
        // words.
        rule.onNode(hasSetTextAction() and hasText("Duration (s)")).performTextReplacement("45")
        tap("Start")
        waitForBreathe()
        val activityPlan = sessions.state.value.session.plan
        // A 45 s duration entered here becomes 45_000 ms on the first phase of the started plan.
        assertEquals("activity.cardio.jumping-jacks" to 45_000L, activityPlan.id to activityPlan.phases.first().durationMs)

        pressBack()
        tap("Routines")
        tap("New routine")
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Morning")
        tap("Add a step")
        tap("Jumping jacks")
        tap("Add a step")
        tap("Squats")
        tap("Save routine")
        waitFor("Routine saved.")
        tap("Start")
        waitForBreathe()
        val routinePlan = sessions.state.value.session.plan
        // The two steps together give the saved Morning routine 8 phases.
        assertEquals("Morning" to 8, routinePlan.title to routinePlan.phases.size)

        pressBack()
        tap("Routines")
        waitFor("Morning")
        tap("Duplicate")
        tap("Save routine")
        waitFor("Copy of Morning")
        // This clicks the first Remove button in the list. The wait for Copy of Morning to vanish
        // confirms that the copy was the one removed.
        tap("Remove")
        waitFor("Routine removed.")
        waitFor("Copy of Morning", 0)
        tap("Undo")
        waitFor("Copy of Morning")
    }
}
