/*
 * The AIR job through MainActivity: open AIR, run the paced plan on BREATHE (a pause in a breathing
 * phase interrupts it, restart it, let the timed phases run, finish the user phase), and read the
 * practice back in HISTORY with its per-phase detail; the breath cues follow ABOUT's switches.
 */
package example.z4

import android.os.Vibrator
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AirJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Advances the clocks in the 100 ms steps of the session ticker. */
    private fun advance(ms: Long) {
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, MILLISECONDS) }
        rule.waitForIdle()
    }

    @Test
    fun pacedPlanRunsToHistory() {
        tap("Air")
        tap("Paced breathing")
        tap("Start")
        tap("Done")
        rule.onNodeWithText("Phase 2 of 8: Breathe in").assertExists()
        tap("Pause")
        rule.onNodeWithText("Breathing paused; restart explicitly").assertExists()
        tap("Restart phase")
        advance(30_100)
        rule.onNodeWithText("Phase 8 of 8: How do you feel?").assertExists()
        tap("Done")
        rule.onNodeWithText("Completed").assertExists()

        tap("Back")
        rule.waitForIdle()
        pressBack()
        tap("History")
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("8 phases completed", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Paced breathing").performClick()
        // The attempt's time is the frames its taps took, which vary with the machine's load.
        rule.onNodeWithText("1 interrupted attempts, ", substring = true).assertExists()
        tap("Close details")
        rule.onNodeWithText("Sessions").assertExists()
    }

    @Test
    fun breathCuesFollowTheSettings() {
        val settings = (rule.activity.application as Z4Application).displaySettings
        val vibrator = shadowOf(rule.activity.getSystemService(Vibrator::class.java))
        settings.setBreathCues(true, true)
        tap("Air")
        tap("Paced breathing")
        tap("Start")
        tap("Done")
        rule.onNodeWithText("Phase 2 of 8: Breathe in").assertExists()
        assertEquals(80L, vibrator.milliseconds)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        settings.setBreathCues(false, false)
        ShadowVibrator.reset()
        ShadowToneGenerator.reset()
        advance(4_100)
        rule.onNodeWithText("Phase 3 of 8: Breathe out").assertExists()
        assertEquals(0L, vibrator.milliseconds)
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
    }
}
