/*
 * Rules of mentalization that RecordingLibraryTest leaves: the bell timer's segments and bell offsets, a file picked
 * while an import runs leaves that import the only one, and a recording that replaces a running timer, is stopped,
 * keeps its position and resumes there, through the audio view model and the playback service the app builds.
 */
package example.z4

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import eu.z4.core.model.ResumeRule
import eu.z4.core.model.TimerBells
import eu.z4.core.model.TimerSegment.Bell
import eu.z4.core.model.TimerSegment.Silence
import eu.z4.core.model.UnguidedTimer
import example.z4.host.PacedAudioTrack
import example.z4.mentalization.ImportStatus
import example.z4.mentalization.RecordingDatabase
import example.z4.mentalization.RecordingLibrary
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
class MentalizationRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Z4Application>()

    @Test
    fun timerSegmentsAndBellOffsets() {
        val everyFive = UnguidedTimer(10, TimerBells(opening = false, intervalMinutes = 5, ending = true))
        assertEquals(listOf(Silence(0, 300_000), Bell(300_000), Silence(300_000, 300_000), Bell(600_000)), everyFive.segments())
        // Interval bells fall strictly inside; a bell at the end is the ending bell only, and none without it.
        assertEquals(listOf(0L, 180_000L, 360_000L, 540_000L, 600_000L), UnguidedTimer(10, TimerBells(true, 3, true)).bellOffsetsMs())
        assertEquals(listOf(0L, 300_000L), UnguidedTimer(10, TimerBells(true, 5, false)).bellOffsetsMs())
        assertThrows(IllegalArgumentException::class.java) { TimerBells(intervalMinutes = 121) }
        assertThrows(IllegalArgumentException::class.java) { UnguidedTimer(181, TimerBells()) }
    }

    @Test
    fun aFilePickedWhileAnImportRunsCannotStartASecondOne() {
        val model = app.mentalization
        val file = Uri.fromFile(MentalizationJobTest.wav(app.cacheDir, "calm.wav", seconds = 1))
        // Another library change holds the library, so the pack import waits as a slow one does.
        val held = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        thread { runBlocking { RecordingLibrary(app).holding { held.complete(Unit); release.await() } } }
        runBlocking { held.await() }
        model.importPack(file)
        model.picked(file, "Calm")
        assertEquals(ImportStatus.Working, model.status.value)
        model.savePending()
        release.complete(Unit)
        advanceUntil { model.status.value != ImportStatus.Working }
        // The pack import failed (a WAV is no pack), and the picked file still waits in its form.
        assertTrue(model.status.value is ImportStatus.Failed)
        assertEquals(file, model.pending.value?.uri)
    }

    @Test
    fun aStoppedRecordingResumesWhereItStopped() {
        val wav = MentalizationJobTest.wav(app.cacheDir, "talk.wav", seconds = 60)
        val id = await { RecordingLibrary(app).importFile(Uri.fromFile(wav), "Long talk", "en", "Calm", "", mime = "audio/wav") }
        val service = MentalizationJobTest.bindPlaybackService(app)
        try {
            playStopAndResume(id)
        } finally {
            service.destroy()
        }
    }

    private fun playStopAndResume(id: String) {
        val dao = RecordingDatabase.get(app).recordings()
        val audio = app.audio
        advanceUntil { app.sessions.canStartNew }
        audio.connect()
        advanceUntil { audio.state.value.connected }

        // A recording started while a timer runs replaces it.
        assertNull(audio.startTimer(1, true, null, true, "Timer"))
        advanceUntil { audio.state.value.timer && audio.state.value.playing }
        assertNull(audio.play(id, 0))
        advanceUntil { audio.state.value.title == "Long talk" && audio.state.value.positionMs >= 20_000 }
        assertFalse(audio.state.value.timer)
        val stoppedAt = audio.state.value.positionMs
        audio.stop()

        // Both runs close as stopped, the recording's under its stored revision with its position (saved at most
        // 5 s before the stop), and a replay starts there.
        advanceUntil { await { dao.listens(2) }.count { it.outcome == "STOPPED" } == 2 }
        assertEquals(1, await { dao.listens(10) }.single { it.recordingId == id }.revision)
        val saved = await { dao.get(id)!! }
        assertTrue(saved.positionMs in stoppedAt - 5_500..stoppedAt + 500)
        val resumeAt = ResumeRule.position(saved.positionMs, saved.durationMs)
        assertEquals(saved.positionMs, resumeAt)
        assertNull(audio.play(id, resumeAt))
        advanceUntil { audio.state.value.playing }
        assertTrue(audio.state.value.positionMs >= resumeAt)
    }

    /** [block]'s result, got off the main thread (the database may need it) while device time passes. */
    private fun <T> await(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        advanceUntil { result.isDone }
        return result.get()
    }

    /** Lets device time pass in 100 ms steps until [done] (the player's threads run in real time meanwhile). */
    private fun advanceUntil(done: () -> Boolean) {
        repeat(1_500) {
            if (done()) return
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            Thread.sleep(5)
        }
        error("still waiting after 150 s of device time")
    }
}
