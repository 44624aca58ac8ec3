/*
 * The host driver: a stand-in for an Android device, not part of the app. It starts the real app under
 * Robolectric (the app's manifest, Z4Application, MainActivity) and reads one command a line from standard input,
 * printing the screen as text after each (one line per visible node) or one error line when a target is missing,
 * then one line for each vibration or tone the device gave meanwhile.
 * Commands: screen | tap TEXT [N] | type LABEL TEXT | back | wait MS | pick PATH | alarms | fire | notifications |
 * notify N [ACTION|dismiss] | shot PATH | quit. stubs/host/run starts it; the README shows an example session.
 */
package example.z4.host

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.AudioTrack
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.Vibrator
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import example.z4.MainActivity
import example.z4.prompts.PromptEngine
import example.z4.media.PlaybackService
import example.z4.support.Diagnostics
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipFile
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

/** Runs the driver: `java ... example.z4.host.HostDriverKt < commands.txt`. */
fun main() {
    val result = JUnitCore.runClasses(HostDriver::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** The driver's session: one Robolectric test that lasts until `quit` or the end of input. */
@RunWith(RobolectricTestRunner::class)
@Config(
    sdk = [35],
    qualifiers = "w411dp-h891dp",
    // The device's speaker, and Media3's clock on the device's clock (it reads System.nanoTime otherwise).
    shadows = [PacedAudioTrack::class],
    instrumentedPackages = ["androidx.media3.common.util"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HostDriver {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var controller: ActivityController<MainActivity>
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val activity: Activity get() = controller.get()

    @Test
    fun session() {
        HostSettings.apply()
        HostSettings.keep?.let { restore(it) }
        bindPlaybackService()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val (command, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (command == "quit") break
            try {
                if (run(command, rest)) printScreen()
                cues.forEach(::println)
                cues.clear()
            } catch (e: Throwable) {
                println("error: ${e.message?.lineSequence()?.firstOrNull() ?: e.javaClass.simpleName}")
            }
        }
        HostSettings.keep?.let { save(it) }
    }

    /** The app's data folder in Robolectric's temp folder, made here when the (lazily created) app has not yet. */
    private fun dataDir(): File = RuntimeEnvironment.getTempDirectory().createIfNotExists("example.z4-dataDir").toFile()

    /** Copies a kept data folder into place before the app starts. */
    private fun restore(kept: File) {
        if (kept.isDirectory) kept.copyRecursively(dataDir(), overwrite = true)
    }

    /** Keeps the app's data for the next run. */
    private fun save(kept: File) {
        settle()
        kept.deleteRecursively()
        app.dataDir.copyRecursively(kept, overwrite = true)
    }

    /** Carries out one command; false when it printed its own answer instead of the screen. */
    private fun run(command: String, rest: String): Boolean {
        when (command) {
            "screen" -> Unit
            "tap" -> {
                val (text, index) = splitIndex(rest)
                val node = find(text, index) { hasTextOrLabel(text) }
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            "type" -> {
                // The label is the shortest run of leading words that names a field, so labels may hold spaces.
                val words = rest.split(Regex("\\s+"))
                val n = (1..words.size).firstOrNull { i ->
                    compose.onAllNodes(hasSetTextAction().and(hasTextOrLabel(words.take(i).joinToString(" "))))
                        .fetchSemanticsNodes().isNotEmpty()
                } ?: 1
                val (label, text) = words.take(n).joinToString(" ") to words.drop(n).joinToString(" ")
                find(label, 1) { hasSetTextAction().and(hasTextOrLabel(label)) }.performTextReplacement(text)
            }
            "back" -> activity.runOnUiThread { (activity as MainActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> advance(rest.toLong())
            "pick" -> pick(rest)
            "alarms" -> { alarms().forEachIndexed { i, a -> println("${i + 1}: at ${a.first} ${a.second}") }; return false }
            "fire" -> fire()
            "notifications" -> { listNotifications(); return false }
            "notify" -> notify(rest)
            "shot" -> { shot(rest); return false }
            else -> { println("error: unknown command $command"); return false }
        }
        settle()
        allowPermissions()
        return true
    }

    private var answered: Any? = null

    /** Answers a runtime permission request that the app has just made as a person would: Allow. */
    private fun allowPermissions() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        settle()
    }

    private fun splitIndex(rest: String): Pair<String, Int> {
        val last = rest.substringAfterLast(' ', "")
        val n = last.toIntOrNull()
        return if (n != null && rest.contains(' ')) rest.substringBeforeLast(' ') to n else rest to 1
    }

    private fun hasTextOrLabel(text: String) = SemanticsMatcher("text or label $text") { node ->
        labels(node).any { it == text }
    }

    /** The [index]-th node (1-based) matching [matcher], scrolling lazy lists to find it. */
    private fun find(text: String, index: Int, matcher: () -> SemanticsMatcher): SemanticsNodeInteraction {
        fun matches() = compose.onAllNodes(matcher(), useUnmergedTree = false).fetchSemanticsNodes()
        if (matches().size < index) {
            val scrollers = compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
            for (i in scrollers) {
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher()) }
                settle()
                if (matches().size >= index) break
            }
        }
        require(matches().size >= index) { "no node '$text'" + if (index > 1) " number $index" else "" }
        return compose.onAllNodes(matcher())[index - 1]
    }

    /** Lets the app run what is due now: the main looper, background work and Compose. */
    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
        noteCues()
    }

    /** What the device gave beside the screen (vibrations, tones) since the last look, printed after the command. */
    private val cues = mutableListOf<String>()

    private fun noteCues() {
        val vibrated = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds
        if (vibrated > 0) cues += "~ vibrated $vibrated ms"
        ShadowToneGenerator.getPlayedTones().forEach { _ -> cues += "~ tone" }
        ShadowVibrator.reset()
        ShadowToneGenerator.reset()
    }

    /** Advances the clocks by [ms], running what falls due in steps of at most 100 ms. */
    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            noteCues()
            left -= step
        }
    }

    /**
     * Answers the pending system file picker with [path], as a device's document picker does: a content Uri whose
     * provider gives the file's name, size and type. The device decodes audio itself, so the length of a picked WAV,
     * or of each WAV in a picked ZIP pack (from its header), is told to the shadow retriever for the path where the
     * app stages the import.
     */
    private fun pick(path: String) {
        val file = File(path)
        require(file.isFile) { "no file $path" }
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no file picker is open")
        if (PickedFiles.registered.compareAndSet(false, true)) Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        stagedWavs(file).forEach { (name, ms) ->
            val staged = File(app.cacheDir, "recording-import/$name").path
            ShadowMediaMetadataRetriever.addMetadata(staged, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        }
        val uri = Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY).path(file.absolutePath).build()
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The staged name and length of each PCM WAV in [file]: the file itself (staged as import.wav) or a pack's entries. */
    private fun stagedWavs(file: File): List<Pair<String, Long>> =
        if (file.extension.equals("zip", ignoreCase = true)) {
            ZipFile(file).use { zip ->
                zip.entries().toList().mapNotNull { e ->
                    wavDurationMs(zip.getInputStream(e).use { it.readNBytes(44) }, e.size)?.let { e.name to it }
                }
            }
        } else {
            listOfNotNull(wavDurationMs(file.inputStream().use { it.readNBytes(44) }, file.length())?.let { "import.wav" to it })
        }

    /** The length of a PCM WAV of [size] bytes from its [head]er, or null for any other data. */
    private fun wavDurationMs(head: ByteArray, size: Long): Long? {
        if (head.size < 44 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return null
        val byteRate = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(28).takeIf { it > 0 } ?: return null
        return (size - 44) * 1000 / byteRate
    }

    /** The app binds PlaybackService through a MediaController: Robolectric creates the service, as a device would. */
    private fun bindPlaybackService() {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .sortedBy { it.triggerAtMs }
        .map { java.time.Instant.ofEpochMilli(it.triggerAtMs).toString() to it }
        .map { (time, alarm) -> time to (alarm.operation?.let { shadowOf(it).savedIntent.action } ?: "") }

    private var aheadMs = 0L

    /** Delivers the earliest alarm, first advancing the clock to its time. */
    private fun fire() {
        val manager = app.getSystemService(AlarmManager::class.java)!!
        val alarm = shadowOf(manager).scheduledAlarms.minByOrNull { it.triggerAtMs } ?: error("no alarm is set")
        val operation = alarm.operation ?: error("the alarm has no intent")
        val wait = alarm.triggerAtMs - PromptEngine.clock()
        if (wait > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait))
            // The app's own code reads the real clock, which Robolectric does not move: the prompt clock moves too.
            aheadMs += wait
            PromptEngine.clock = { System.currentTimeMillis() + aheadMs }
        }
        manager.cancel(operation)
        operation.send()
        settle()
        deliverStartedActivity()
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun listNotifications() {
        notifications().forEachIndexed { i, n ->
            val extras = n.extras
            val actions = n.actions?.joinToString(", ") { it.title.toString() }.orEmpty()
            println("${i + 1}: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}" +
                if (actions.isEmpty()) "" else " | actions: $actions")
        }
    }

    /** Opens notification [N] (its content intent), swipes it away (`dismiss`: its delete intent) or presses its action. */
    private fun notify(rest: String) {
        val parts = rest.split(Regex("\\s+"), limit = 2)
        val n = notifications().getOrNull(parts[0].toInt() - 1) ?: error("no notification ${parts[0]}")
        val intent = if (parts.size == 1) n.contentIntent else if (parts[1] == "dismiss") n.deleteIntent else
            n.actions?.firstOrNull { it.title.toString().equals(parts[1], ignoreCase = true) }?.actionIntent
                ?: error("no action ${parts[1]}")
        intent.send()
        settle()
        deliverStartedActivity()
    }

    /** An activity intent that the app started (e.g. from a notification) reaches the running MainActivity. */
    private fun deliverStartedActivity() {
        val started = shadowOf(app).nextStartedActivity ?: return
        if (started.component?.className == MainActivity::class.java.name) {
            controller.newIntent(started)
            settle()
        }
    }

    private fun shot(path: String) {
        val view = activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(image))
        File(path).absoluteFile.parentFile?.mkdirs()
        File(path).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path (${image.width}x${image.height})")
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun printScreen() {
        println("--- screen")
        for (root in compose.onAllNodes(isRoot()).fetchSemanticsNodes()) print(root, 0)
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val field = config.getOrNull(SemanticsActions.SetText) != null
        val text = labels(node).joinToString(" / ")
        val value = config.getOrNull(SemanticsProperties.EditableText)?.text
        val toggle = config.getOrNull(SemanticsProperties.ToggleableState)
        val kind = when {
            field -> "field"
            toggle != null -> "toggle " + if (toggle == ToggleableState.On) "on" else "off"
            config.getOrNull(SemanticsProperties.Role) == Role.Tab -> "tab"
            config.getOrNull(SemanticsActions.OnClick) != null -> "button"
            else -> null
        }
        val flags = listOfNotNull(
            "disabled".takeIf { config.contains(SemanticsProperties.Disabled) },
            "selected".takeIf { config.getOrNull(SemanticsProperties.Selected) == true },
            "progress".takeIf { config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null && text.isEmpty() },
        )
        if (text.isNotEmpty() || kind != null || flags.isNotEmpty()) {
            val line = buildString {
                append("  ".repeat(depth.coerceAtMost(6)))
                if (kind != null) append("[$kind] ")
                append(text)
                if (field) append(" = \"${value.orEmpty()}\"")
                if (flags.isNotEmpty()) append(" (${flags.joinToString()})")
            }
            println(line)
        }
        node.children.forEach { print(it, depth + if (text.isNotEmpty() || kind != null) 1 else 0) }
    }
}

/** The device's document picker: serves a picked file (the Uri's path) with its display name, size and type. */
class PickedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true

    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension.lowercase())

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "example.z4.host.picker"
        val registered = java.util.concurrent.atomic.AtomicBoolean()
    }
}

/**
 * The device's speaker: it plays the audio written to a track at the pace of the clock, where Robolectric's track
 * would count it played as soon as it is written, so a recording lasts as long as it does on a device.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var at = 0L

    @Implementation
    override fun play() {
        super.play()
        at = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0L
    }

    /** Frames played: what the clock allowed while playing, never more than was written. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        val written = super.getPlaybackHeadPosition().toLong()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played = minOf(written, played + (now - at) * track.sampleRate / 1000)
        at = now
        return played.toInt()
    }
}

/** Settings of the host, from the environment: where the stand-in server is. */
internal object HostSettings {
    /** Points the app's update check and support report at Z4_SERVER (e.g. http://127.0.0.1:8765), when set. */
    /** Z4_KEEP=DIR keeps the app's data in DIR between runs; without it each run starts empty. */
    val keep: File? get() = System.getenv("Z4_KEEP")?.let(::File)

    fun apply() {
        val server = System.getenv("Z4_SERVER")?.trimEnd('/') ?: return
        Diagnostics.latestUrl = "$server/latest.json"
        Diagnostics.endpoint = "$server/feedback.php"
    }
}
