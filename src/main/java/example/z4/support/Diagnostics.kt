/*
 * Keeps a small on-disk log of uncaught and recorded errors, builds JSON support reports from
 * device, app and error data, and posts them as multipart uploads that the server must confirm by
 * echoing the reference. install chains a default uncaught-exception handler into record, which
 * rewrites errors.json with at most the 20 newest entries. errors, unseenCrash and acknowledge
 * read that log together with a seen timestamp file. Outbox freezes one pending submission and a
 * copy of its screenshot under a content digest, so retries of identical content reuse one
 * reference, and send clears it only after confirmation.
 */
package example.z4.support

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-initiated support reports and local crash diagnostics.
 */
object Diagnostics {

    /**
     * Sent as the report's "schema" field so the receiver can tell the payload layout.
     */
    const val SCHEMA = "z4.support.v1"
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; upload also rejects an empty screenshot.
     */
    const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    /**
     * 128 × 1024 = 131,072 bytes, measured on the UTF-8 encoding and checked by both freeze and
     * upload.
     */
    const val MAX_REPORT_BYTES = 128 * 1024

    const val RELEASES = "https://github.com/example-org/project/releases"
    const val PRIVACY = "https://downloads.example/Z4/support-privacy.html"
    const val DONATE = "https://donate.example/z4-donate.html"

    /**
     * latest accepts a download_url only if it starts with this prefix.
     */
    const val DOWNLOAD_PAGE = "https://downloads.example/Z4/"

    /**
     * Mutable and volatile, so a replacement made on one thread is seen by the thread that calls
     * latest.
     */
    @Volatile
    var latestUrl: String = "https://downloads.example/Z4/latest.json"

    data class Latest(val versionName: String, val versionCode: Long, val downloadUrl: String)

    /**
     * Read once per upload call when the connection is opened; volatile for the same cross-thread
     * visibility.
     */
    @Volatile
    var endpoint: String = "https://downloads.example/Z4/feedback.php"

    /**
     * One log entry; type holds the cause chain's class names, not any message text.
     */
    data class ErrorRecord(
        val atMs: Long,
        val fatal: Boolean,
        val type: String,
        /** Always empty. Messages are never stored because they may contain user content. */
        val message: String,
        /** Class/method/line symbols only.  File paths and external content are omitted. */
        val frames: List<String>
    ) {
        /**
         * Builds a single summary line for a report, with at most the first six frames.
         */
        fun line(): String {
            val timestamp = Instant.ofEpochMilli(atMs)
            val kind = if (fatal) "crash" else "error"
            // For example, a fatal record with type java.io.IOException and frames a.B.c:10 and
            // d.E.f:20 gives "<instant> crash java.io.IOException | a.B.c:10 | d.E.f:20".
            return "$timestamp $kind $type${frames.take(6).joinToString("") { " | $it" }}"
        }
    }

    /** Removes links, file paths, credentials, e-mail addresses and quoted text, then caps the result at 400 characters. */
    fun redact(value: String): String = value
        .replace(Regex("(?i)content://\\S+|https?://\\S+"), "[link removed]")
        .replace(Regex("/(?:storage|sdcard|data|mnt|home|proc)/\\S+"), "[file path removed]")
        .replace(Regex("(?i)(?:authorization\\s*[:=]\\s*(?:Bearer\\s+)?\\S+|(?:token|password|secret|cookie|key)\\s*[:=]\\s*\\S+)"), "[credential removed]")
        .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[email removed]")
        .replace(Regex("\"[^\"]{1,400}\"|'[^']{1,400}'|«[^»]{1,400}»|„[^“”]{1,400}[“”]"), "[text removed]")
        .take(400)

    /**
     * Shared cap for the stored log and for the recent_errors list in a report.
     */
    private const val KEEP_ERRORS = 20

    /**
     * mkdirs runs on every call, so the folder exists before any read or write.
     */
    private fun dir(context: Context) = File(context.applicationContext.filesDir, "diagnostics").also(File::mkdirs)
    private fun log(context: Context) = File(dir(context), "errors.json")
    private fun seenFile(context: Context) = File(dir(context), "seen")

    /* ----------------------------- Capture ----------------------------- */

    fun install(context: Context) {
        // Only the application context is captured, so the handler and the thread hold no
        // shorter-lived context.
        val app = context.applicationContext
        // Cleanup runs on a daemon thread, so the caller is not blocked and the process can still
        // exit; any failure is swallowed.
        Thread { runCatching { Outbox.cleanup(app) } }.apply { isDaemon = true; start() }
        // The existing handler is kept so the new one can hand the error on after recording it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record(app, error, fatal = true) }
            // Calling the previous handler after recording preserves the normal crash behaviour; a
            // failed write is swallowed so that hand-off still happens.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Only class/symbol/frame data is persisted.  Throwable text can contain
     * user content, addresses, paths, or provider data and is always discarded. */
    @Synchronized
    fun record(context: Context, error: Throwable, fatal: Boolean, nowMs: Long = System.currentTimeMillis()) {
        // Follows the cause chain for up to five levels. For example, a RuntimeException wrapping
        // an IOException gives "java.lang.RuntimeException < java.io.IOException".
        val cause = generateSequence(error) { it.cause }.take(5).joinToString(" < ") { it.javaClass.name }
        // Only the first 12 frames of the outer throwable are kept, as class.method:line.
        val record = ErrorRecord(nowMs, fatal, cause, "", error.stackTrace.take(12).map { "${it.className}.${it.methodName}:${it.lineNumber}" })
        // Appends to the current log and keeps the last 20. With 20 stored, adding one drops the
        // oldest.
        val array = JSONArray((errors(context) + record).takeLast(KEEP_ERRORS).map { item ->
            JSONObject().put("atMs", item.atMs).put("fatal", item.fatal).put("type", item.type)
                .put("message", item.message).put("frames", JSONArray(item.frames))
        })
        val file = log(context); val temporary = File(file.parentFile, "errors.json.tmp")
        // Writes the whole log to a temporary file, then renames it over the log. If the rename
        // fails, the old file is deleted and the rename is retried once.
        temporary.writeText(array.toString()); if (!temporary.renameTo(file)) { file.delete(); temporary.renameTo(file) }
    }

    /**
     * A missing file or malformed JSON yields an empty list instead of an exception. message is
     * always rebuilt as empty.
     */
    fun errors(context: Context): List<ErrorRecord> = runCatching {
        val array = JSONArray(log(context).readText())
        (0 until array.length()).map { index -> array.getJSONObject(index).let { item ->
            ErrorRecord(item.getLong("atMs"), item.getBoolean("fatal"), item.getString("type"), "", item.getJSONArray("frames").let { frames -> (0 until frames.length()).map(frames::getString) }) } }
    }.getOrDefault(emptyList())

    /** The latest fatal record newer than the last acknowledged one. */
    fun unseenCrash(context: Context): ErrorRecord? {
        // A missing or unreadable marker counts as 0, so any fatal record is unseen.
        val seen = runCatching { seenFile(context).readText().toLong() }.getOrDefault(0L)
        // Records are stored oldest first, so lastOrNull gives the newest matching crash.
        return errors(context).lastOrNull { it.fatal && it.atMs > seen }
    }

    fun acknowledge(context: Context) {
        // Stores the newest timestamp of any record, fatal or not. On an empty log nothing is
        // written.
        errors(context).maxOfOrNull { it.atMs }?.let { seenFile(context).writeText(it.toString()) }
    }

    /**
     * Removing the seen marker as well means the next crash after clearing is reported as unseen.
     */
    fun clear(context: Context) { log(context).delete(); seenFile(context).delete() }

    /* ----------------------------- Report ----------------------------- */

    fun report(context: Context, message: String, state: Map<String, Any?> = emptyMap()): JSONObject {
        // versionName may be null and is sent as an empty string.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val configuration = context.resources.configuration
        // Null values become JSONObject.NULL, so their keys stay in the report.
        val appState = JSONObject(); state.forEach { (key, value) -> appState.put(key, value ?: JSONObject.NULL) }
        // Only names ending in ".db" are listed, sorted so the order is stable between reports.
        val databases = context.databaseList().filter { it.endsWith(".db") }.sorted()
        // The message is trimmed and capped at 2,000 characters, and the device string at 200.
        return JSONObject()
            .put("schema", SCHEMA)
            .put("application", context.packageName)
            .put("version", packageInfo.versionName ?: "")
            .put("build", PackageInfoCompat.getLongVersionCode(packageInfo))
            .put("android_api", Build.VERSION.SDK_INT)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(200))
            .put("message", message.trim().take(2_000))
            .put("display", JSONObject()
                .put("locale", configuration.locales[0].toLanguageTag())
                .put("font_scale", configuration.fontScale)
                .put("dark", configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
                .put("landscape", configuration.orientation == Configuration.ORIENTATION_LANDSCAPE))
            .put("app_state", appState)
            .put("databases", JSONArray(databases))
            .put("recent_errors", JSONArray(errors(context).takeLast(KEEP_ERRORS).map(ErrorRecord::line)))
    }

    /**
     * A random UUID string of 36 characters, the form the outbox's screenshot-name check expects.
     */
    fun newReference(): String = UUID.randomUUID().toString()

    /**
     * Returns the reference only after a 2xx reply whose JSON has success true and the same
     * report_id. Size problems raise IllegalArgumentException; server and format problems raise
     * IllegalStateException.
     */
    fun upload(report: String, screenshot: File?, reference: String, userAgent: String): String {
        require(report.toByteArray(Charsets.UTF_8).size <= MAX_REPORT_BYTES) { "The report is too large." }
        require(screenshot == null || screenshot.isFile && screenshot.length() in 1..MAX_IMAGE_BYTES.toLong()) { "The screenshot must be 2 MB or smaller." }
        // A fresh random boundary per request, so it is unlikely to occur inside the report text.
        val boundary = "Z4-${UUID.randomUUID()}"
        // Writes one text part: the boundary line, the disposition header, a blank line, the value
        // and a closing CRLF.
        fun StringBuilder.field(name: String, value: String) = append("--").append(boundary)
            .append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
            .append(value).append("\r\n")
        // Builds everything up to the screenshot bytes in memory. The bytes themselves are
        // streamed from the file between header and footer.
        val header = StringBuilder().also { part -> part.field("consent", "yes"); part.field("request_id", reference); part.field("report", report); if (screenshot != null) {
            // Only the extensions png, webp and jpg are mapped to a type; any other makes the
            // upload fail.
            val type = when (screenshot.extension) { "png" -> "image/png"; "webp" -> "image/webp"; "jpg" -> "image/jpeg"; else -> throw IllegalStateException("Unsupported screenshot") }
            part.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"screenshot\"; filename=\"screenshot.")
                .append(screenshot.extension).append("\"\r\nContent-Type: ").append(type).append("\r\n\r\n") } }.toString().toByteArray(Charsets.UTF_8)
        // Text parts already end in CRLF, but the raw image bytes do not, so one is added before
        // the closing boundary.
        val footer = ((if (screenshot != null) "\r\n" else "") + "--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            // With redirects off, a 3xx answer reaches the non-2xx branch and is reported as an
            // error.
            connection.requestMethod = "POST"; connection.doOutput = true; connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000; connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", userAgent)
            // The declared length is header + screenshot size + footer, so the screenshot must
            // keep the size measured here until it is written.
            connection.setFixedLengthStreamingMode(header.size.toLong() + (screenshot?.length() ?: 0L) + footer.size.toLong())
            connection.outputStream.use { output -> output.write(header); screenshot?.inputStream()?.use { it.copyTo(output) }; output.write(footer) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // Best-effort error detail from the server's JSON body.
                val reported = runCatching {
                    // Reads at most 2,048 characters of the error body and keeps at most 180
                    // characters of its "error" field. Any failure leaves the detail empty.
                    connection.errorStream?.bufferedReader()?.use { reader ->
                        JSONObject(reader.readText().take(2048)).optString("error").take(180)
                    }.orEmpty()
                }.getOrDefault("")
                // 404 and 429 get fixed messages. For example, a 500 with error "busy" becomes
                // "The server answered 500: busy."
                throw IllegalStateException(when (code) {
                    404 -> "The report service is not available yet."
                    429 -> "Too many reports. Try again later."
                    else -> "The server answered $code${reported.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()}."
                })
            }
            // A success body longer than 8,192 characters is rejected by bounded.
            val response = JSONObject(bounded(connection.inputStream, 8192))
            // A reply is accepted only if it names this exact reference, not merely any success.
            check(response.optBoolean("success") && response.optString("report_id") == reference) { "The server did not confirm this report." }
            return reference
        } finally { connection.disconnect() }
    }

    /** Reads at most [max] characters; a longer response is rejected. */
    private fun bounded(input: InputStream, max: Int): String = input.bufferedReader(Charsets.UTF_8).use { reader ->
        val text = StringBuilder(); val buffer = CharArray(1024)
        // Reads in 1,024-character chunks and fails as soon as the running total would pass max,
        // so an oversized reply is never fully buffered.
        while (true) { val count = reader.read(buffer); if (count < 0) break; check(text.length + count <= max) { "Unexpected server response." }; text.appendRange(buffer, 0, count) }
        text.toString()
    }

    /** Uploads a submission with the given user agent and returns the confirmed reference. */
    fun transport(userAgent: String): (Submission) -> String = { submission ->
        upload(submission.report, submission.screenshot, submission.reference, userAgent)
    }

    /**
     * Reads the release manifest.  The download address must lie under the download page.
     */
    fun latest(): Latest {
        val connection = URL(latestUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000; connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            // Only 200 is accepted; redirects are not followed, so they fail here too.
            check(connection.responseCode == 200) { "The download page answered ${connection.responseCode}." }
            val json = JSONObject(bounded(connection.inputStream, 16384))
            val url = json.getString("download_url")
            // Prefix check on the address string before it is returned to the caller.
            require(url.startsWith(DOWNLOAD_PAGE)) { "Unexpected download address." }
            return Latest(json.getString("version_name"), json.getLong("version_code"), url)
        } finally { connection.disconnect() }
    }

    /* --------------------- 7-day idempotent outbox --------------------- */

    data class Submission(
        val reference: String,
        val report: String,
        val screenshot: File?,
        val digest: String,
        val createdAtMs: Long
    )

    /** Keeps one pending submission, with a copy of its screenshot, for up to seven days so it can be retried. */
    object Outbox {
        /**
         * 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms.
         */
        const val KEEP_MS = 7 * 24 * 60 * 60 * 1_000L
        /**
         * 86,400,000 ms, one day, for files in the draft folder.
         */
        const val DRAFT_KEEP_MS = 24 * 60 * 60 * 1_000L

        /**
         * Kept in filesDir, unlike drafts, which live in cacheDir.
         */
        private fun dir(context: Context) = File(context.applicationContext.filesDir, "support-outbox").also(File::mkdirs)
        fun draftDir(context: Context) = File(context.applicationContext.cacheDir, "support").also(File::mkdirs)

        /** Digest of the report bytes, a zero separator byte, and the screenshot's own digest if there is one. */
        fun digest(report: String, screenshot: File?): String {
            // The screenshot contributes its own hex digest rather than its raw bytes.
            val digest = MessageDigest.getInstance("SHA-256")
            // The zero byte separates the report bytes from the screenshot digest that follows.
            digest.update(report.toByteArray(Charsets.UTF_8)); digest.update(0)
            screenshot?.let { digest.update(fileDigest(it).toByteArray(Charsets.UTF_8)) }
            // Each byte is formatted as two lowercase hex digits, giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        fun fileDigest(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Streams the file in 8 KiB chunks, so large images are never fully loaded.
            file.inputStream().use { input -> val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Returns the pending submission with the same digest, or replaces it with a new one under a fresh reference. */
        @Synchronized
        fun freeze(context: Context, report: String, screenshot: File?, nowMs: Long = System.currentTimeMillis()): Submission {
            require(report.toByteArray(Charsets.UTF_8).size <= MAX_REPORT_BYTES) { "The report is too large." }
            val itemDigest = digest(report, screenshot)
            // Identical report and screenshot return the stored submission with its old reference,
            // so a retry sends the same request_id.
            pending(context)?.takeIf { it.digest == itemDigest }?.let { return it }
            // Different content replaces whatever was pending; only one submission is kept.
            discard(context)
            val reference = newReference()
            val folder = dir(context)
            val savedScreenshot = screenshot?.let {
                // Copies into a temporary file and renames it, so a saved screenshot is never
                // partly written. The returned submission points at this copy.
                File(folder, "$reference.${it.extension}").also { saved -> val temporary = File(folder, "$reference.tmp"); it.copyTo(temporary, overwrite = true); check(temporary.renameTo(saved)) }
            }
            val controller = JSONObject()
                .put("reference", reference).put("report", report)
                .put("screenshot", savedScreenshot?.name ?: JSONObject.NULL)
                .put("digest", itemDigest).put("created_at_ms", nowMs)
            val temporary = File(folder, "pending.json.tmp")
            // The controller file is also written through a temporary file and rename, so a reader
            // sees either the old or the new content.
            temporary.writeText(controller.toString()); check(temporary.renameTo(File(folder, "pending.json")))
            // createdAtMs is the nowMs passed in, which cleanup later compares against KEEP_MS.
            return Submission(reference, report, savedScreenshot, itemDigest, nowMs)
        }

        @Synchronized
        fun pending(context: Context): Submission? {
            val controller = File(dir(context), "pending.json").takeIf(File::isFile) ?: return null
            return runCatching {
                val json = JSONObject(controller.readText())
                // The stored name must be a 36-character UUID plus png, jpg or webp, and the file
                // must exist.
                val screenshot = if (json.isNull("screenshot")) null else File(dir(context), json.getString("screenshot")).also { require(it.name.matches(Regex("^[0-9a-f-]{36}\\.(png|jpg|webp)$")) && it.isFile) }
                // Recomputes the digest from the stored report and screenshot copy; a mismatch
                // fails like a parse error.
                Submission(json.getString("reference"), json.getString("report"), screenshot, json.getString("digest"), json.getLong("created_at_ms")).also { require(digest(it.report, it.screenshot) == it.digest) }
            }.getOrElse { discard(context); null }
        }

        @Synchronized
        fun discard(context: Context) {
            // Deletes every file in the outbox folder: the controller, screenshot copies and
            // leftover temporary files.
            dir(context).listFiles()?.forEach(File::delete)
        }

        /** The server response is not trusted unless it returns this exact submission reference. */
        fun send(context: Context, submission: Submission, transport: (Submission) -> String): String {
            // Any exception from the transport leaves the pending submission in place for a later
            // retry.
            val confirmed = transport(submission)
            check(confirmed == submission.reference) { "The server did not confirm this report." }
            // Discards only if the pending entry is still this submission; a newer one frozen
            // meanwhile stays.
            synchronized(this) { if (pending(context)?.reference == submission.reference) discard(context) }
            return confirmed
        }

        /** Deletes drafts older than a day and discards a pending submission older than seven days. */
        fun cleanup(context: Context, nowMs: Long = System.currentTimeMillis()) {
            // Uses file modification times; drafts older than one day are deleted.
            draftDir(context).listFiles()?.forEach { if (nowMs - it.lastModified() > DRAFT_KEEP_MS) it.delete() }
            // An age outside 0..KEEP_MS also covers a creation time in the future, which is
            // discarded as well.
            // Checked and discarded under one lock, so a submission frozen meanwhile stays.
            synchronized(this) { pending(context)?.takeIf { nowMs - it.createdAtMs !in 0..KEEP_MS }?.let { discard(context) } }
        }
    }
}
