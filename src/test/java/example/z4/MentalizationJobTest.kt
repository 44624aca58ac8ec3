/*
 * The MENTALIZATION job through MainActivity: a WAV made by the test is imported through the system picker, seen in
 * the library, played to its end and found as a listen in HISTORY; a 1-minute timer with an ending bell runs to its
 * end. The device parts come from the host driver: its picker provider, its paced speaker and the service binding.
 */
package example.z4

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.session.MediaSessionService
import example.z4.host.PacedAudioTrack
import example.z4.host.PickedFiles
import example.z4.media.PlaybackService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [PacedAudioTrack::class],
    instrumentedPackages = ["androidx.media3.common.util"],
)
class MentalizationJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as Z4Application
    private lateinit var service: ServiceController<PlaybackService>

    @Before
    fun device() {
        service = bindPlaybackService(app)
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
    }

    /** Its media session would otherwise stay registered for the next test. */
    @After
    fun release() {
        service.destroy()
    }

    @Test
    fun importPlayListenAndRunTheTimer() {
        rule.runOnIdle { app.sessions.navigate(Route.MENTALIZATION) }
        rule.onNodeWithText("Import file").performClick()
        pick(wav(app.cacheDir, "Evening_calm.wav", seconds = 3))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Evening calm").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Mentalization · 0:03").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Play").performClick()
        advanceUntil { rule.onAllNodesWithText("Finished").fetchSemanticsNodes().isNotEmpty() }
        rule.runOnIdle { app.sessions.navigatePrimary(Route.HISTORY) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Completed").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Evening calm").assertExists()

        rule.runOnIdle { app.sessions.navigate(Route.MENTALIZATION) }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Start timer"))
        rule.onNodeWithText("Minutes (1–180)").performTextReplacement("1")
        rule.onNodeWithText("Start timer").performClick()
        advanceUntil { rule.onAllNodesWithText("Mentalization timer").fetchSemanticsNodes().isNotEmpty() }
        // The ending bell sounds at 1:00 and the player lets the timer go once the bell has rung.
        advanceUntil { rule.onAllNodesWithText("Mentalization timer").fetchSemanticsNodes().isEmpty() }
        rule.runOnIdle { app.sessions.navigatePrimary(Route.HISTORY) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Completed").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Mentalization timer").assertExists()
    }

    /** Answers the open system picker with [file], as the device's document picker does. */
    private fun pick(file: File) {
        val shadow = shadowOf(rule.activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker is open" }
        val uri = Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY).path(file.path).build()
        rule.runOnIdle { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** Lets device time pass in 100 ms steps until [done] (the player's threads run in real time meanwhile). */
    private fun advanceUntil(done: () -> Boolean) {
        repeat(1_500) {
            rule.waitForIdle()
            if (done()) return
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(5)
        }
        error("still waiting after 150 s of device time")
    }

    companion object {
        /** Robolectric creates PlaybackService for the app's MediaController, as a device does when it binds. */
        fun bindPlaybackService(app: Z4Application): ServiceController<PlaybackService> {
            val service = Robolectric.buildService(PlaybackService::class.java).create()
            val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.get().onBind(bind))
            return service
        }

        /**
         * A silent 8 kHz PCM WAV of [seconds]; the device would decode its length, so the shadow retriever is told it
         * for the path where the library stages an import.
         */
        fun wav(dir: File, name: String, seconds: Int): File {
            val data = 16_000 * seconds
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
            ShadowMediaMetadataRetriever.addMetadata(
                File(dir, "recording-import/import.wav").path,
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                "${seconds * 1_000}",
            )
            return File(dir, name).apply { writeBytes(header.array() + ByteArray(data)) }
        }
    }
}
