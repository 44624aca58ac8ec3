/*
 * The FIRE job through MainActivity: a move set configured on MOVE_SETUP (an empty field is
 * refused), previewed, saved under a name, shown on FIRE, removed and undone, removed again,
 * restored from the archive, and opened to run on BREATHE.
 */
package example.z4

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FireJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun aConfiguredMoveIsSavedRemovedRestoredAndRunsOnBreathe() {
        tap("Fire")
        tap("Set up your move")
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

        tap("Remove")
        waitFor("Open Leg day", present = false)
        tap("Undo removing \u201cLeg day\u201d")
        waitFor("Open Leg day")
        tap("Remove")
        waitFor("Open Leg day", present = false)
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
}
