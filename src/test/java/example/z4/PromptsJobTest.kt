/*
 * The prompts job through MainActivity: turn prompts on, add a schedule for later today and see
 * the next prompt planned and its alarm armed; deliver the alarm to PromptReceiver and find the
 * notification; snooze it and see the alarm move; deliver again, open the notification and land on
 * the target's screen. Then the rules the planner tests leave out: a draft with no days is refused
 * with its message, and an alarm delivered too late is dropped without a notification.
 */
package example.z4

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import eu.z4.core.model.PromptOutcome
import example.z4.data.PromptDatabase
import example.z4.prompts.PromptEngine
import java.time.LocalDate
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PromptsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Z4Application = ApplicationProvider.getApplicationContext()

    // Wednesday 16 December 2026, 10:00 in the engine's zone; the tests move it on.
    private var now = LocalDate.of(2026, 12, 16).atTime(10, 0).atZone(PromptEngine.zone()).toInstant().toEpochMilli()

    @Before
    fun setUp() {
        PromptEngine.clock = { now }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The prompt database outlives one test in this JVM.
        runBlocking(Dispatchers.IO) { PromptDatabase.get(app).clearAllTables() }
    }

    @After
    fun tearDown() {
        PromptEngine.clock = System::currentTimeMillis
    }

    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun alarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.singleOrNull()

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Lets the main looper's clock run on until [condition] holds: the app's Room and IO work needs it. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) {
        ShadowLooper.idleMainLooper(100, MILLISECONDS)
        condition()
    }

    private fun shown(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Moves the clock [lateMs] past the armed alarm and delivers it to PromptReceiver. */
    private fun deliverAlarm(lateMs: Long = 0) {
        val alarm = checkNotNull(alarm())
        now = alarm.triggerAtMs + lateMs
        val operation = checkNotNull(alarm.operation)
        app.getSystemService(AlarmManager::class.java)!!.cancel(operation)
        operation.send()
    }

    /** Turns prompts on and opens a new schedule named [title] for Cardio exercise, from 10:30. */
    private fun draftWalk(title: String) {
        tap("Prompts")
        tap("Send prompts")
        tap("New prompt")
        rule.onNodeWithText("Name").performTextReplacement(title)
        tap("Cardio exercise")
        rule.onNodeWithText("From (HH:MM)").performTextReplacement("10:30")
    }

    @Test
    fun aPromptIsNotifiedSnoozedAndOpensItsTarget() {
        draftWalk("Walk")
        tap("At a random time in the window")
        tap("Save")
        waitFor { shown("Next prompt: Walk") && alarm() != null }
        val first = checkNotNull(alarm()).triggerAtMs
        assertEquals(now + 30 * 60_000L, first)

        deliverAlarm()
        waitFor { notifications().size == 1 }
        val snooze = notifications().single().actions.single { it.title == "Snooze" }
        snooze.actionIntent.send()
        waitFor { notifications().isEmpty() && alarm()?.triggerAtMs == first + 15 * 60_000L }

        deliverAlarm()
        waitFor { notifications().size == 1 }
        notifications().single().contentIntent.send()
        val opened = checkNotNull(shadowOf(app).nextStartedActivity)
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, opened) }
        waitFor { shown("Set up your move") }
    }

    @Test
    fun aDraftWithoutDaysIsRefusedAndALateAlarmIsDropped() {
        draftWalk("Late walk")
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach(::tap)
        tap("Save")
        rule.onNodeWithText("Pick at least one day.").assertExists()
        tap("Wed")
        tap("Save")
        waitFor { alarm() != null }

        deliverAlarm(lateMs = 31 * 60_000L)
        waitFor {
            app.prompts.state.value.recent.firstOrNull()?.outcome == PromptOutcome.DROPPED_LATE
        }
        assertEquals(emptyList<Notification>(), notifications())
    }
}
