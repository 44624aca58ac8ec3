/*
 * Starts the real MainActivity on a fixed-size screen, opens Fire's setup and returns with Back,
 * then finds History empty.
 */
package example.z4

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app starts on HOME from the manifest's Z4Application and MainActivity, and its entries open their routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeOpensFireAndComesBackThenHistory() {
        rule.onNodeWithText("Fire").assertExists().performClick()
        // This heading is the evidence that the Fire route opened.
        rule.onNodeWithText("Set up your move").assertExists()
        pressBack()
        rule.onNodeWithText("History").performClick()
        // The empty message is shown because no session has been recorded in this run.
        rule.onNodeWithText("No sessions yet.").assertExists()
    }
}
