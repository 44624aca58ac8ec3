/*
 * The ABOUT and SUPPORT screens and the crash notice. ABOUT shows the app's name and version, the
 * links Diagnostics names, the update check (runAboutUpdateCheck into an UpdateCheck state) and the
 * display settings. SUPPORT writes a message, attaches a screenshot picked with the system picker,
 * shows the report Diagnostics builds, freezes it in the outbox (makeSubmission) and sends it
 * (sendSubmission); a pending submission is offered for retry with its reference. The crash notice
 * shows Diagnostics.unseenCrash until it is acknowledged.
 */
package example.z4

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import example.z4.support.Diagnostics
import example.z4.support.UpdateCheck
import example.z4.support.makeSubmission
import example.z4.support.runAboutUpdateCheck
import example.z4.support.sendSubmission
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Route.ABOUT: name, version, links, the update check and the display settings. */
@Composable
internal fun AboutScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val context = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Remembered once per screen entry. The package info supplies both the version name shown
    // below and the long version code passed to runAboutUpdateCheck.
    val info = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    // PackageInfoCompat returns the long version code on every API level, so the same number is
    // shown and used for the update comparison.
    val code = PackageInfoCompat.getLongVersionCode(info)
    // Starts Idle, so no result shows until the user asks for a check. runAboutUpdateCheck
    // receives this state holder itself and writes each step of the check into it.
    val check = remember { mutableStateOf<UpdateCheck>(UpdateCheck.Idle) }
    // The switches and radio rows below read these settings and write changes back through
    // app.displaySettings. What they show is therefore the stored value, not local state.
    val display by app.displaySettings.settings.collectAsStateWithLifecycle()
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // versionName can be null on the package info, so orEmpty keeps the format argument a
        // string.
        Text(stringResource(R.string.about_version, info.versionName.orEmpty(), code))
        Row {
            // Every link goes through open, so a failure to open the address is dropped instead of
            // reaching the click handler.
            TextButton(onClick = { open(uri::openUri, Diagnostics.RELEASES) }) { Text(stringResource(R.string.about_releases)) }
            TextButton(onClick = { open(uri::openUri, Diagnostics.PRIVACY) }) { Text(stringResource(R.string.about_privacy)) }
            TextButton(onClick = { open(uri::openUri, Diagnostics.DONATE) }) { Text(stringResource(R.string.about_donate)) }
        }
        // One branch per UpdateCheck state; Idle draws nothing, and Failed shows the reason it
        // carries.
        when (val result = check.value) {
            UpdateCheck.Checking -> Text(stringResource(R.string.about_checking))
            UpdateCheck.Current -> Text(stringResource(R.string.about_current))
            is UpdateCheck.Available -> {
                Text(stringResource(R.string.about_available, result.latest.versionName))
                // The raw download address is shown as well as the button that opens it.
                Text(result.latest.downloadUrl, style = MaterialTheme.typography.bodySmall)
                Button(onClick = { open(uri::openUri, result.latest.downloadUrl) }) { Text(stringResource(R.string.about_download)) }
            }
            is UpdateCheck.Failed -> ErrorText(stringResource(R.string.about_check_failed, result.reason))
            UpdateCheck.Idle -> Unit
        }
        // Checking is set before the coroutine starts, so the button disables at once and a second
        // tap cannot start a parallel check. The coroutine runs in the screen's scope and is
        // cancelled when ABOUT leaves composition.
        TextButton(
            onClick = {
                check.value = UpdateCheck.Checking
                scope.launch { runAboutUpdateCheck(code, check) }
            },
            enabled = check.value != UpdateCheck.Checking,
        ) { Text(stringResource(R.string.about_check)) }
        SectionEyebrow(stringResource(R.string.display_title))
        // One selectable row per APPEARANCES entry, in list order. The whole row is the click
        // target, and the RadioButton has onClick null, so it only shows the selection.
        APPEARANCES.forEach { (appearance, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = display.appearance == appearance,
                    role = Role.RadioButton,
                ) { app.displaySettings.setAppearance(appearance) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = display.appearance == appearance, onClick = null)
                Text(stringResource(label), Modifier.padding(start = 8.dp))
            }
        }
        // Each switch stores its change straight away through displaySettings; no local copy is
        // kept.
        SwitchRow(stringResource(R.string.display_reduce_motion), display.reduceMotion) {
            app.displaySettings.setReduceMotion(it)
        }
        // setBreathCues takes both cue flags together, so each switch passes the other's current
        // value unchanged. With the tone on, turning vibration on calls setBreathCues(true, true).
        SwitchRow(stringResource(R.string.display_breath_vibration), display.breathVibration) {
            app.displaySettings.setBreathCues(it, display.breathTone)
        }
        SwitchRow(stringResource(R.string.display_breath_tone), display.breathTone) {
            app.displaySettings.setBreathCues(display.breathVibration, it)
        }
    }
}

/** Route.SUPPORT: the report form, its preview, the outbox's pending submission and the error log. */
@Composable
internal fun SupportScreen(model: Z4ViewModel, state: Z4UiState, app: Z4Application) {
    val context = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Form state is held in remember, so it survives recomposition but is lost when the screen
    // leaves composition.
    var message by remember { mutableStateOf("") }
    var screenshot by remember { mutableStateOf<File?>(null) }
    // String resource id of the last screenshot error, or null when there is none.
    var screenshotError by remember { mutableStateOf<Int?>(null) }
    var preview by remember { mutableStateOf<String?>(null) }
    // The frozen submission in the outbox. It is loaded on entry and read again after every send
    // attempt.
    var pending by remember { mutableStateOf<Diagnostics.Submission?>(null) }
    var errors by remember { mutableStateOf(emptyList<String>()) }
    var sending by remember { mutableStateOf(false) }
    // Reference returned by a successful send, shown in the sent notice; failure holds the
    // redacted error text instead.
    var sent by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Storage flags from the UI state, passed to Diagnostics.report for both the preview and the
    // sent report. The map is rebuilt on each recomposition, so it follows the current state.
    val appState = mapOf(
        "storage_ready" to state.initialized,
        "save_error" to state.saveError,
        "history_error" to state.historyError,
        "storage_conflict" to state.storageConflict,
    )
    // Runs once when the screen enters composition. The outbox and the error log are both read on
    // the IO dispatcher.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            pending = Diagnostics.Outbox.pending(context)
            // Each error record is turned into its display line once here, not on every
            // recomposition.
            errors = Diagnostics.errors(context).map { it.line() }
        }
    }
    // OpenDocument gives null when the user cancels, which leaves the current screenshot and error
    // untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) scope.launch {
            // On success the screenshot is replaced and the error cleared. On failure the
            // screenshot is cleared; UnsupportedOperationException picks the type message, and any
            // other exception picks the size message.
            val copied = withContext(Dispatchers.IO) { copyScreenshot(context, picked) }
            screenshot = copied.getOrNull()
            screenshotError = copied.exceptionOrNull()?.let {
                if (it is UnsupportedOperationException) R.string.support_screenshot_type else R.string.support_screenshot_size
            }
        }
    }
    // Sends through the outbox and keeps the frozen submission on failure, so a retry reuses its reference.
    fun send(submission: suspend () -> Diagnostics.Submission) {
        // Both notices are cleared before the attempt, so only this send's outcome shows. sending
        // disables every send and retry button until the coroutine ends.
        sending = true
        sent = null
        failure = null
        scope.launch {
            try {
                // The submission lambda is called inside the IO context, so freezing a new report
                // also runs off the main thread.
                val confirmed = withContext(Dispatchers.IO) {
                    sendSubmission(context, submission(), userAgent(context))
                }
                // On success the form is reset: message, screenshot and preview are cleared for
                // the next report.
                sent = confirmed
                message = ""
                screenshot = null
                preview = null
            } catch (e: Exception) {
                // The error text is redacted before display; when the exception has no message,
                // its class name is shown instead.
                failure = Diagnostics.redact(e.message ?: e.javaClass.simpleName)
            }
            // Read again after success and failure alike, so the pending notice shows whatever the
            // outbox holds after this attempt.
            pending = withContext(Dispatchers.IO) { Diagnostics.Outbox.pending(context) }
            sending = false
        }
    }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.home_support), style = MaterialTheme.typography.headlineMedium)
        // Called without a report callback, so here it offers only Dismiss.
        CrashNotice()
        sent?.let { Notice(stringResource(R.string.support_sent, it)) }
        failure?.let { Notice(stringResource(R.string.support_failed, it), error = true) }
        // Retry passes the already frozen submission unchanged, with its reference. Discard
        // removes it from the outbox and hides the notice. Both buttons are disabled while a send
        // runs.
        pending?.let { waiting ->
            Notice(stringResource(R.string.support_pending, waiting.reference))
            Row {
                TextButton(onClick = { send { waiting } }, enabled = !sending) { Text(stringResource(R.string.retry)) }
                TextButton(
                    onClick = {
                        Diagnostics.Outbox.discard(context)
                        pending = null
                    },
                    enabled = !sending,
                ) { Text(stringResource(R.string.support_discard)) }
            }
        }
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            label = { Text(stringResource(R.string.support_message)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 4,
        )
        // Size in KiB rounded up: a 1025-byte file gives (1025 + 1023) / 1024 = 2.
        screenshot?.let { file ->
            Text(stringResource(R.string.support_screenshot, (file.length() + 1023) / 1024))
            TextButton(onClick = { screenshot = null }) { Text(stringResource(R.string.support_screenshot_remove)) }
        }
        screenshotError?.let { ErrorText(stringResource(it)) }
        // The old error is cleared before the picker opens. The MIME list limits the picker to the
        // three types copyScreenshot accepts.
        TextButton(onClick = {
            screenshotError = null
            picker.launch(arrayOf("image/png", "image/jpeg", "image/webp"))
        }) { Text(stringResource(R.string.support_attach)) }
        // The error-log section appears only when the log has entries. Clearing empties both the
        // stored log and the list shown.
        if (errors.isNotEmpty()) {
            SectionEyebrow(stringResource(R.string.support_errors))
            errors.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = {
                Diagnostics.clear(context)
                errors = emptyList()
            }) { Text(stringResource(R.string.support_errors_clear)) }
        }
        // Toggles the preview: either builds the report indented by two spaces from the current
        // message and state, or hides it. The preview is a snapshot and does not follow later
        // edits.
        TextButton(onClick = {
            preview = if (preview != null) null else Diagnostics.report(context, message, appState).toString(2)
        }) { Text(stringResource(if (preview == null) R.string.support_preview else R.string.support_preview_hide)) }
        preview?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text(stringResource(R.string.support_consent), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { open(uri::openUri, Diagnostics.PRIVACY) }) { Text(stringResource(R.string.about_privacy)) }
        // Message and screenshot are captured at tap time, so the frozen report holds what was on
        // screen even if the fields change during the send.
        Button(
            onClick = {
                val text = message
                val attached = screenshot
                send {
                    // makeSubmission wraps the freeze step. The report is serialised here without
                    // indentation, unlike the preview.
                    makeSubmission {
                        Diagnostics.Outbox.freeze(context, Diagnostics.report(context, text, appState).toString(), attached)
                    }
                }
            },
            enabled = message.isNotBlank() && !sending,
        ) { Text(stringResource(if (sending) R.string.support_sending else R.string.support_send)) }
    }
}

/**
 * "The app crashed" notice for the newest fatal record not yet acknowledged; [report] (when given)
 * opens the support report, Dismiss acknowledges it. Shows nothing without an unseen crash.
 */
@Composable
internal fun CrashNotice(report: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Starts null, so nothing is drawn until the IO read finds an unseen crash.
    var crash by remember { mutableStateOf<Diagnostics.ErrorRecord?>(null) }
    // Read once per entry into composition, on the IO dispatcher.
    LaunchedEffect(Unit) { crash = withContext(Dispatchers.IO) { Diagnostics.unseenCrash(context) } }
    if (crash == null) return
    Column {
        Notice(stringResource(R.string.crash_notice), error = true)
        Row {
            // The report button exists only when a callback was given.
            report?.let { TextButton(onClick = it) { Text(stringResource(R.string.crash_report)) } }
            // Dismiss records the acknowledgement and hides the notice at once, without reading
            // the crash again.
            TextButton(onClick = {
                Diagnostics.acknowledge(context)
                crash = null
            }) { Text(stringResource(R.string.crash_dismiss)) }
        }
    }
}

/** A labelled switch whose whole row toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one switch target. The Switch has onCheckedChange null, so it
    // is only drawn and takes no clicks of its own.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the spare width, which pushes the switch to the row's
        // end.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Opens [address] in the browser; a device without one leaves the screen as it is. */
private fun open(openUri: (String) -> Unit, address: String) {
    // runCatching drops any exception from openUri, not only a missing browser, and its result is
    // ignored.
    runCatching { openUri(address) }
}

/** The user agent of the report upload: package and version name. */
private fun userAgent(context: Context): String =
    "${context.packageName}/${context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()} " +
        "(Android ${Build.VERSION.RELEASE})"

/**
 * Copies the picked image into the outbox's draft folder under an extension the upload maps to a
 * type (png, jpg, webp; jpeg becomes jpg). Another type fails with UnsupportedOperationException,
 * an empty image or one over [Diagnostics.MAX_IMAGE_BYTES] with IllegalArgumentException.
 */
private fun copyScreenshot(context: Context, uri: Uri): Result<File> = runCatching {
    // The resolver's MIME type is tried first. When it is null, the lower-cased text after the
    // last dot of the path segment is used, so a segment "Shot.JPEG" gives "jpeg" and maps to jpg.
    // A segment with no dot matches no case and fails as unsupported.
    val extension = when (context.contentResolver.getType(uri)
        ?: uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()) {
        "image/png", "png" -> "png"
        "image/jpeg", "jpeg", "jpg" -> "jpg"
        "image/webp", "webp" -> "webp"
        else -> throw UnsupportedOperationException()
    }
    // Named by a new Diagnostics reference plus the mapped extension, in the outbox's draft
    // folder.
    val draft = File(Diagnostics.Outbox.draftDir(context), "${Diagnostics.newReference()}.$extension")
    // A null stream throws NullPointerException here. runCatching turns it into a failure, which
    // the screen shows as the size message.
    context.contentResolver.openInputStream(uri)!!.use { input -> draft.outputStream().use { input.copyTo(it) } }
    // The size is checked after the full copy. An empty file or one over MAX_IMAGE_BYTES is
    // deleted before failing, so a rejected file does not stay in the draft folder.
    if (draft.length() !in 1..Diagnostics.MAX_IMAGE_BYTES.toLong()) {
        draft.delete()
        throw IllegalArgumentException()
    }
    draft
}

/**
 * The order here is the order of the radio rows on ABOUT.
 */
private val APPEARANCES = listOf(
    Appearance.SYSTEM to R.string.display_system,
    Appearance.LIGHT to R.string.display_light,
    Appearance.DARK to R.string.display_dark,
)
