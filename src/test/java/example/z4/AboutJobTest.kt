/*
 * The About and Support jobs through MainActivity against the stand-in server (stubs/server): the
 * update check (available, current, an unexpected download address), a report with a screenshot
 * that first fails and is then retried under the same reference, the crash notice, and the outbox's
 * size limit.
 */
package example.z4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.PackageInfoCompat
import example.z4.server.ReportServer
import example.z4.support.Diagnostics
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric runs the real MainActivity on a fixed 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AboutJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit makes a new instance for each test, so every test gets its own folder and server.
     */
    private val folder: File = Files.createTempDirectory("z4-server").toFile()
    private val server = ReportServer(folder)
    /**
     * start() gives the port the server listens on at the loopback address.
     */
    private val base = "http://127.0.0.1:${server.start()}"

    /**
     * The Diagnostics addresses are shared state, set here before any test taps anything.
     */
    init {
        Diagnostics.latestUrl = "$base/latest.json"
        Diagnostics.endpoint = "$base/feedback.php"
    }

    @After
    fun stop() = server.stop()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 10 s for any node carrying exactly this text.
     */
    private fun await(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Rewrites the latest.json the server returns; the default download address is the one the app
     * accepts.
     */
    private fun feed(code: Long, url: String = "https://downloads.example/Z4/z4.apk") =
        File(folder, "latest.json").writeText("""{"version_name": "v$code", "version_code": $code, "download_url": "$url"}""")

    @Test
    fun updateCheckShowsAvailableCurrentAndRefusesAnotherAddress() {
        val app = rule.activity.application
        // The installed version code decides whether code + 1 counts as newer and code as current.
        val code = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
        tap("About")
        feed(code + 1)
        tap("Check for updates")
        await("Version v${code + 1} is available.")
        feed(code)
        tap("Check for updates")
        await("You have the latest version.")
        // A newer version offered from another host is refused as a failed check.
        feed(code + 1, "https://elsewhere.example/z4.apk")
        tap("Check for updates")
        await("The check failed: Unexpected download address.")
    }

    @Test
    fun reportWithScreenshotFailsThenRetriesUnderItsReference() {
        val png = File(folder, "shot.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        tap("Support")
        rule.onNodeWithText("Message").performTextReplacement("The total is wrong.")
        tap("Attach screenshot")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The label reads 1 KB even though the file is only a few bytes.
        await("Screenshot attached (1 KB)")
        // Pointing the endpoint at a missing script makes the send fail, and the report stays in
        // the outbox under its reference.
        Diagnostics.endpoint = "$base/missing.php"
        tap("Send")
        await("Not sent: The report service is not available yet.")
        val reference = Diagnostics.Outbox.pending(rule.activity)!!.reference
        await("A report is waiting to be sent (reference $reference).")
        Diagnostics.endpoint = "$base/feedback.php"
        // The retry sends the stored report under the same reference; the server files it under
        // reports/<reference>.
        tap("Try again")
        await("Report sent. Reference: $reference")
        assertTrue(File(folder, "reports/$reference/report.txt").readText().contains("The total is wrong."))
        assertEquals(png.length(), File(folder, "reports/$reference/screenshot.png").length())
        assertNull(Diagnostics.Outbox.pending(rule.activity))
    }

    @Test
    fun anUncaughtCrashIsNoticedOnHomeUntilDismissed() {
        // The exception escapes the thread uncaught; the next line shows the app recorded it as an
        // unseen crash.
        Thread { error("boom") }.apply { start(); join() }
        assertTrue(Diagnostics.unseenCrash(rule.activity) != null)
        // Recreating the activity is what brings up the notice on HOME.
        rule.activityRule.scenario.recreate()
        await("Z4 closed unexpectedly last time. A support report can include what happened.")
        tap("Dismiss")
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Dismiss").fetchSemanticsNodes().isEmpty())
        assertNull(Diagnostics.unseenCrash(rule.activity))
    }

    @Test
    fun anOversizeReportIsRefusedBeforeItIsKeptOrSent() {
        // One character over the limit, and one byte in UTF-8.
        val big = "x".repeat(Diagnostics.MAX_REPORT_BYTES + 1)
        assertThrows(IllegalArgumentException::class.java) { Diagnostics.Outbox.freeze(rule.activity, big, null) }
        assertNull(Diagnostics.Outbox.pending(rule.activity))
        assertThrows(IllegalArgumentException::class.java) { Diagnostics.upload(big, null, "r", "ua") }
        // The upload is refused before any request reaches the server, so the server never creates
        // a reports folder.
        assertTrue(!File(folder, "reports").exists())
    }
}
