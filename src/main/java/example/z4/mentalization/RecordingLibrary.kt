/*
 * Keeps a local store of audio recordings: files in the app's files directory named by SHA-256
 * plus extension, Room rows for current recordings, and a revision history that can outlive those
 * rows. A single-file or ZIP-pack import streams into a cache staging directory while hashing and
 * size-checking, probes the duration, then passes through commit. Commit decides add, upgrade or
 * already-present, refuses conflicting revisions, places the files and writes the rows in one
 * transaction. Cleanup retires the audio of non-current revisions that no pin holds and deletes
 * every file nothing names. All changes run under one process-wide mutex on the IO dispatcher, and
 * holding lets callers share that lock.
 */
package example.z4.mentalization

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.room.withTransaction
import example.z4.content.CatalogueRepository
import eu.z4.core.model.ImportDecision
import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.Recording
import eu.z4.core.model.RecordingLibraryRules
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.RecordingSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The database defaults to the shared instance for context, and callers may pass another.
 */
class RecordingLibrary(
    private val context: Context,
    private val db: RecordingDatabase = RecordingDatabase.get(context)
) {
    internal val dao = db.recordings()
    /**
     * The getter rebuilds the directory on every read, so a deleted directory comes back before
     * the next file operation.
     */
    val directory: File get() = File(context.filesDir, "recordings").apply { mkdirs() }
    /**
     * Every read wipes and rebuilds the staging directory, which also discards leftovers from an
     * interrupted import. Imports read it only under MUTEX, so one import never wipes another's
     * staged files.
     */
    private val staging: File get() = File(context.cacheDir, "recording-import").apply {
        deleteRecursively()
        mkdirs()
    }

    /**
     * Resolves only the row's stored name; unlike playableFile, it does not check that the file
     * exists or that the revision keeps its audio.
     */
    fun file(entity: RecordingEntity) = File(directory, entity.fileName)

    // Runs the block under the same lock as imports, removals and cleanup.
    suspend fun <T> holding(block: suspend () -> T): T = MUTEX.withLock { block() }

    // Whether the pinned revision, with the pinned hash, still keeps its audio in the store.
    suspend fun retained(pin: RecordingPin): Boolean = withContext(Dispatchers.IO) {
        retainedRevision(pin)
    }

    /**
     * Returns a file only when the pinned revision keeps its audio and the file is present. It
     * returns null after cleanup has marked the audio removed or removeUnusedFiles has deleted the
     * file, and when the revision's hash or the file's bytes no longer match the pin.
     */
    suspend fun playableFile(pin: RecordingPin): File? = withContext(Dispatchers.IO) {
        playableRevisionFile(pin)
    }

    /**
     * The playable URI of a pinned recording: a package resource through the catalogue, a library
     * revision through playableFile. Null when it is missing or changed.
     */
    suspend fun resolveUri(pin: RecordingPin): Uri? = when (pin.origin) {
        MediaOrigin.PACKAGE_RESOURCE -> CatalogueRepository(context).resolvePinned(pin)?.let(Uri::parse)
        MediaOrigin.LIBRARY -> playableFile(pin)?.let(Uri::fromFile)
    }

    /** The playable URI of a library reference, as for its pin. */
    suspend fun resolveUri(ref: LibraryRecordingRef): Uri? = resolveUri(ref.pin())

    /**
     * A reference to the stored recording [id]; a null [revision] takes the current one, another
     * revision than the stored one gives null, like a missing row.
     */
    suspend fun rebuild(id: String, revision: Int?): LibraryRecordingRef? = withContext(Dispatchers.IO) {
        dao.get(id)
            ?.takeIf { revision == null || it.revision == revision }
            ?.let { LibraryRecordingRef(it.id, it.revision, it.sha256, it.title) }
    }

    /** Import a single audio file from [uri]. */
    suspend fun importFile(
        uri: Uri,
        title: String,
        language: String,
        category: String,
        description: String,
        nowMs: Long = System.currentTimeMillis(),
        mime: String? = null
    ): String = mutation {
        // Read staging once and keep it in a local, because each read of the property wipes the
        // directory.
        val stage = staging
        try {
            // An explicit mime wins over the resolver's type. Unknown or null types are refused
            // before any bytes are copied.
            val extension = extensionOf(mime ?: context.contentResolver.getType(uri))
                ?: throw ImportException("Choose an MP3, M4A, AAC, OGG, Opus, WAV or FLAC file.")
            val target = File(stage, "import.$extension")
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw ImportException("The file could not be read.")
            // Copies with the 300 MB cap while hashing, and returns the lowercase hex hash and the
            // byte count.
            val (sha, size) = stream.use { copyBounded(it, target, MAX_RECORDING_BYTES) }
            // Duration is probed before the duplicate check, so even a duplicate must be playable
            // and no longer than 6 hours.
            val duration = probeDuration(target)
            // Re-adding an identical file keeps the existing recording instead of adding a copy.
            val duplicate = dao.all().firstOrNull { it.sha256 == sha }
            if (duplicate != null) {
                // Rewrites the stored bytes only if the stored copy is missing or differs. The
                // title and other details passed in are not applied to the existing row.
                place(duplicate.fileName, sha, target, retainedRevision = true)
                duplicate.id
            } else {
                val recording = try {
                    // The id is built from the first 12 hex characters of the hash, so the same
                    // audio always gets the same id. Recording may reject the details with
                    // IllegalArgumentException, which becomes an ImportException carrying its
                    // message.
                    Recording(
                        id = "my-${sha.take(12)}",
                        revision = 1,
                        title = title.trim(),
                        description = description.trim(),
                        language = language.trim(),
                        category = category.trim(),
                        durationMs = duration,
                        sha256 = sha,
                        bytes = size,
                        source = RecordingSource.DEVICE_IMPORT
                    )
                } catch (error: IllegalArgumentException) {
                    throw ImportException(error.message ?: "Invalid details.")
                }
                // Commit still judges the recording against the store; the report is dropped and
                // only the id is returned.
                commit(listOf(recording to target), nowMs)
                recording.id
            }
        } finally {
            // Staged files go on success and on failure alike; place copies them out rather than
            // moving them.
            stage.deleteRecursively()
        }
    }

    /** Import a complete ZIP pack: a versioned manifest plus every referenced audio file. */
    suspend fun importPack(
        uri: Uri,
        nowMs: Long = System.currentTimeMillis()
    ): ImportReport = mutation {
        // Read once; see staging.
        val stage = staging
        try {
            var manifest: JSONObject? = null
            var total = 0L
            // Maps each entry name to its staged file and to the hash and size from copyBounded.
            val playable = mutableMapOf<String, Pair<File, Pair<String, Long>>>()
            val input = context.contentResolver.openInputStream(uri)
                ?: throw ImportException("The pack could not be read.")
            // The manifest may come before or after the audio, because all checks against it wait
            // until every entry has been read.
            ZipInputStream(input.buffered()).use { zip ->
                var examined = 0
                while (true) {
                    val entry = try {
                        // Malformed entries surface as ZipException, and a null entry ends the
                        // loop.
                        zip.nextEntry
                    } catch (_: ZipException) {
                        throw ImportException("The pack contains an unsafe or damaged entry.")
                    } ?: break
                    // Every entry counts, directories included, before anything is read from it.
                    if (++examined > MAX_PACK_ENTRIES) {
                        throw ImportException("The pack has too many entries.")
                    }
                    // A cancelled import stops between entries, and the finally block still wipes
                    // the stage.
                    currentCoroutineContext().ensureActive()
                    if (entry.isDirectory) continue
                    when (val name = entry.name) {
                        "recordings.json" -> {
                            if (manifest != null) throw ImportException("The pack has two manifests.")
                            // Caps the manifest at 1 shl 18 = 262144 bytes and leaves the zip
                            // stream open.
                            val bytes = zip.readBoundedBytes(1 shl 18)
                            manifest = try {
                                JSONObject(bytes.toString(Charsets.UTF_8))
                            } catch (_: Exception) {
                                throw ImportException("recordings.json is not valid JSON.")
                            }
                        }
                        else -> {
                            // Names that fail the shared rule are refused before any File is built
                            // from them under stage.
                            if (!RecordingLibraryRules.safeFileName(name)) {
                                throw ImportException("Unexpected file in the pack: ${name.take(80)}")
                            }
                            if (playable.containsKey(name)) {
                                throw ImportException("$name appears twice.")
                            }
                            val target = File(stage, name)
                            // close = false keeps the zip open for the next entry; each file is
                            // capped at 300 MB.
                            val result = copyBounded(zip, target, MAX_RECORDING_BYTES, close = false)
                            // Only audio entries count toward the total. For example, seven 300 MB
                            // files reach 2100 MB, which exceeds 2048 MB, so the seventh file
                            // refuses the pack, while six files (1800 MB) pass.
                            total += result.second
                            if (total > MAX_IMPORT_BYTES) {
                                throw ImportException("The pack is larger than 2 GB.")
                            }
                            playable[name] = target to result
                        }
                    }
                }
            }
            val root = manifest ?: throw ImportException("The pack has no recordings.json.")
            val recordings = parseManifest(root, playable)
            try {
                // Pack-wide rules run on the parsed recordings before anything in the store is
                // touched.
                RecordingLibraryRules.validatePack(recordings.map { it.first })
            } catch (error: IllegalArgumentException) {
                throw ImportException(error.message ?: "Invalid pack.")
            }
            // Every audio entry must be listed in the manifest; an unlisted extra refuses the pack
            // instead of being ignored.
            val listed = recordings.map { it.second.name }.toSet()
            playable.keys.minus(listed).firstOrNull()?.let {
                throw ImportException("$it is not listed in recordings.json.")
            }
            // The report from commit becomes the result of importPack.
            commit(recordings, nowMs)
        } finally {
            stage.deleteRecursively()
        }
    }

    /**
     * Turns the manifest into pairs of recording and staged file. It is strict about the schema
     * and field names, and its messages number recordings from 1.
     */
    private fun parseManifest(
        root: JSONObject,
        playable: Map<String, Pair<File, Pair<String, Long>>>
    ): List<Pair<Recording, File>> {
        // A missing or different schema value refuses the pack.
        if (root.optString("schema") != "z4.recordings.v1") {
            throw ImportException("recordings.json must have schema z4.recordings.v1.")
        }
        val allowedTop = setOf("schema", "recordings")
        // Unknown top-level keys refuse the pack instead of being ignored.
        root.keys().forEach { key ->
            if (key !in allowedTop) throw ImportException("Unknown field $key in recordings.json.")
        }
        val array = root.optJSONArray("recordings")
            ?: throw ImportException("recordings.json lists no recordings.")
        val allowed = setOf("id", "revision", "title", "description", "language", "category", "file", "sha256")
        return (0 until array.length()).map { index ->
            val item = array.optJSONObject(index)
                ?: throw ImportException("Recording ${index + 1} is not an object.")
            item.keys().forEach { key ->
                if (key !in allowed) throw ImportException("Unknown field $key in recording ${index + 1}.")
            }
            // The file name must match a staged entry exactly.
            val fileName = item.optString("file")
            val (file, hash) = playable[fileName]
                ?: throw ImportException("Recording ${index + 1}: file $fileName is missing from the pack.")
            val (sha, size) = hash
            // The declared hash must equal the computed lowercase hex exactly, so an uppercase hex
            // value is refused.
            val declared = item.optString("sha256")
            if (declared != sha) {
                throw ImportException("Recording ${index + 1}: $fileName does not match its SHA-256.")
            }
            try {
                // getString and getInt throw on missing or mistyped fields, and probeDuration
                // throws ImportException; both are rewrapped with the recording number. The
                // description field is optional.
                val recording = Recording(
                    id = item.getString("id"),
                    revision = item.getInt("revision"),
                    title = item.getString("title"),
                    description = item.optString("description"),
                    language = item.getString("language"),
                    category = item.getString("category"),
                    durationMs = probeDuration(file),
                    sha256 = declared,
                    bytes = size,
                    source = RecordingSource.OWNER_PACK
                )
                recording to file
            } catch (error: ImportException) {
                throw ImportException("Recording ${index + 1}: ${error.message}")
            } catch (error: Exception) {
                throw ImportException("Recording ${index + 1}: ${error.message ?: "invalid"}")
            }
        }
    }

    /**
     * Validate every incoming item against the store before touching rows or files, so a pack is
     * accepted whole or refused whole. Files are placed first and the rows written in a single Room
     * transaction; files placed for a commit that fails are deleted again.
     */
    private suspend fun commit(items: List<Pair<Recording, File>>, nowMs: Long): ImportReport {
        // Each incoming recording is judged against the stored row that has its id.
        val existing = dao.all().associateBy { it.id }
        val planned = items.map { (recording, file) ->
            Triple(recording, file, RecordingLibraryRules.decide(existing[recording.id]?.recording(), recording))
        }
        // The first Reject in list order aborts before any file or row changes.
        planned.firstNotNullOfOrNull { (_, _, decision) -> (decision as? ImportDecision.Reject)?.reason }
            ?.let { throw ImportException(it) }
        // Revision history outlives rows, so the same id and revision must not return with different audio.
        val remembered = dao.revisions()
        // For example, if id A revision 2 was once stored with hash X and its row was later
        // removed, a pack offering A revision 2 with hash Y is still refused.
        planned.forEach { (recording, _, _) ->
            if (remembered.any {
                    it.id == recording.id && it.revision == recording.revision && it.sha256 != recording.sha256
                }
            ) {
                throw ImportException(
                    "${recording.title}: revision ${recording.revision} already exists with different audio."
                )
            }
        }
        // AlreadyPresent items get no row change, but their files are still placed below, which
        // restores a missing or altered stored file.
        val rowed = planned.filter { (_, _, decision) -> decision !is ImportDecision.AlreadyPresent }
        // Files still named by a row or by a revision that keeps its audio.
        val named = existing.values.map { it.fileName }.toSet() +
            remembered.filter { it.audioRetained }.map { it.fileName }
        // Store every file before the rows move.
        val written = mutableListOf<File>()
        try {
            for ((recording, file, decision) in planned) {
                // AlreadyPresent keeps the existing row's file name. Every other decision uses
                // hash.extension, which matches the fileName written below.
                val name = if (decision == ImportDecision.AlreadyPresent) {
                    requireNotNull(existing[recording.id]).fileName
                } else {
                    "${recording.sha256}.${file.extension}"
                }
                // Only files that are newly written and named by nothing else are tracked for
                // rollback, so a failure never deletes audio that another row or retained revision
                // uses.
                if (place(name, recording.sha256, file, retainedRevision = name in named)) {
                    written.add(File(directory, name))
                }
            }
            // Rows change only after every file has been stored.
            db.withTransaction {
                // Each row keeps the old row's favourite (and its position, unless upgraded), and
                // its revision enters history with its audio retained, so its file survives row
                // removal until cleanup retires it.
                commitRecordings(this, rowed, existing, nowMs)
            }
        } catch (error: Exception) {
            // Removes only the files tracked above, and row changes roll back with the
            // transaction. Any error that is not already an ImportException is wrapped in one.
            written.forEach { it.delete() }
            throw (error as? ImportException)
                ?: ImportException("Import failed: ${error.message ?: error.javaClass.simpleName}")
        }
        // Cleanup runs only after a successful commit, still under the caller's lock.
        cleanUpLocked(nowMs)
        // Titles are grouped by decision; a Reject never reaches this point.
        return ImportReport(
            added = planned.filter { it.third == ImportDecision.Add }.map { it.first.title },
            upgraded = planned.filter { it.third is ImportDecision.Upgrade }.map { it.first.title },
            unchanged = planned.filter { it.third == ImportDecision.AlreadyPresent }.map { it.first.title }
        )
    }

    /**
     * Put the verified bytes at the stored name. Returns true only when a file was written that
     * nothing else referenced yet.
     */
    private fun place(name: String, sha: String, source: File, retainedRevision: Boolean): Boolean {
        val target = File(directory, name)
        // When the stored file already hashes to sha, nothing is written. A read error counts as a
        // mismatch.
        if (target.isFile && runCatching { target.inputStream().use { sha256Of(it) } }.getOrNull() == sha) {
            return false
        }
        // The copy goes to a .tmp sibling and is verified before the rename, so target is only
        // replaced by a copy whose hash matched. A leftover .tmp file is named by no row, so
        // removeUnusedFiles sweeps it.
        val staging = File(directory, "$name.tmp")
        try {
            source.copyTo(staging, overwrite = true)
            val verified = runCatching { staging.inputStream().use { sha256Of(it) } }.getOrNull() == sha
            if (!verified) throw ImportException("Could not store $name intact.")
            if (!staging.renameTo(target)) throw ImportException("Could not store $name.")
        } finally {
            // Runs on every path; after a successful rename there is nothing left to delete.
            staging.delete()
        }
        // A written file counts as new only when no retained revision named it already.
        return !retainedRevision
    }

    /**
     * Delete the recording's row and run cleanup. Returns whether any revision of [id] still keeps
     * its audio.
     */
    suspend fun remove(id: String, nowMs: Long = System.currentTimeMillis()): Boolean = mutation {
        // Removes the row for id; its history entries stay for cleanup to judge.
        dao.delete(id)
        cleanUpLocked(nowMs)
        // True when some revision of id still keeps audio, for example because playback pins it or
        // because no pin source is set.
        dao.revisions().any { it.id == id && it.audioRetained }
    }

    /** Run cleanup without removing a row. */
    suspend fun cleanUp(nowMs: Long = System.currentTimeMillis()) {
        mutation { cleanUpLocked(nowMs) }
    }

    /**
     * Expects MUTEX to be held; commit, remove and cleanUp call it from inside mutation.
     */
    private suspend fun cleanUpLocked(nowMs: Long) {
        // Without a pin source, or when it fails, no revision is retired; only unused files are swept.
        runCatching { references?.invoke() }.getOrNull()?.let { pinned ->
            val live = dao.all().associate { it.id to it.revision }
            // For example, with id A at revision 3 and revision 2 retained, revision 2 is retired
            // unless (A, 2) is pinned. An id with no row has no current revision, so all its
            // retained revisions are retired unless pinned.
            dao.revisions()
                .filter { it.audioRetained }
                // A revision that is no longer current loses its audio unless playback still pins it.
                .filter { live[it.id] != it.revision && (it.id to it.revision) !in pinned }
                .forEach { dao.markAudioRemoved(it.id, it.revision, nowMs) }
        }
        // Runs even when the pin source is absent or fails.
        removeUnusedFiles()
    }

    /**
     * Takes the lock first, then switches to IO. The kotlinx Mutex is not reentrant, so a body
     * must not call holding, cleanUp or another mutation.
     */
    private suspend fun <T> mutation(body: suspend () -> T): T = MUTEX.withLock {
        withContext(Dispatchers.IO) { body() }
    }

    private suspend fun removeUnusedFiles() {
        // A file survives only if a row or a retained revision names it; anything else in the
        // directory is deleted.
        val named = dao.all().map { it.fileName }.toSet()
        val retained = named + dao.revisions().filter { it.audioRetained }.map { it.fileName }
        // If listFiles returns null, nothing is deleted.
        directory.listFiles()?.forEach { file ->
            if (file.name !in retained) file.delete()
        }
    }

    /**
     * A missing, non-positive or unreadable duration gets the not-playable message. The 6-hour
     * message survives because an ImportException is rethrown unchanged.
     */
    private fun probeDuration(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            if (duration == null || duration <= 0) {
                throw ImportException("${file.name} is not playable audio.")
            }
            if (duration > MAX_DURATION_MS) {
                throw ImportException("${file.name} is longer than 6 hours.")
            }
            duration
        } catch (error: ImportException) {
            throw error
        } catch (_: Exception) {
            throw ImportException("${file.name} is not playable audio.")
        } finally {
            // Release failures are ignored so they never replace the result or the original error.
            runCatching { retriever.release() }
        }
    }

    companion object {
        /**
         * Limits are 300 MiB per file, 2 GiB per pack, and 6 hours expressed in milliseconds.
         */
        private const val MAX_RECORDING_BYTES = 300L * 1024 * 1024
        private const val MAX_IMPORT_BYTES = 2L * 1024 * 1024 * 1024
        private const val MAX_DURATION_MS = 6L * 60 * 60 * 1000
        // Most entries a pack may contain, directories included.
        const val MAX_PACK_ENTRIES = 256
        /** Revisions (id, revision) that playback still pins; consulted by cleanup. */
        @Volatile
        var references: (suspend () -> Set<Pair<String, Int>>)? = null
        /**
         * The lock belongs to the companion, so separate RecordingLibrary instances still take
         * turns making changes.
         */
        private val MUTEX = Mutex()

        /**
         * Matching ignores case under Locale.ROOT; any other type yields null, which importFile
         * refuses.
         */
        fun extensionOf(mime: String?) = when (mime?.lowercase(Locale.ROOT)) {
            "audio/mpeg", "audio/mp3" -> "mp3"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
            "audio/aac", "audio/aacp" -> "aac"
            "audio/ogg", "application/ogg" -> "ogg"
            "audio/opus" -> "opus"
            "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
            "audio/flac", "audio/x-flac" -> "flac"
            else -> null
        }

        /**
         * Reads to the end without closing the stream, which stays with the caller, and returns 64
         * lowercase hex characters.
         */
        fun sha256Of(input: InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Used for the manifest; it throws once the next chunk would pass the limit, so exactly
         * limit bytes is accepted.
         */
        private fun InputStream.readBoundedBytes(limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                if (output.size() + read > limit) {
                    throw ImportException("recordings.json is too large.")
                }
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        /**
         * Streams input into target while hashing, and returns the lowercase hex SHA-256 and the
         * byte count. Size is checked before each chunk is written, so at most limit bytes reach
         * the file, and a partial file is left for the caller's stage cleanup.
         */
        fun copyBounded(
            input: InputStream,
            target: File,
            limit: Long,
            close: Boolean = true
        ): Pair<String, Long> {
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            try {
                target.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        if (size > limit) {
                            // Shows the limit in whole MB, so a limit of 300L * 1024 * 1024 prints
                            // 300.
                            throw ImportException("${target.name} is larger than ${limit / 1048576} MB.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            } finally {
                // close = false leaves a shared stream such as the zip open for further entries.
                if (close) input.close()
            }
            // Empty input is refused only after the copy, so an empty file remains at target.
            if (size == 0L) throw ImportException("${target.name} is empty.")
            return digest.digest().joinToString("") { "%02x".format(it) } to size
        }

        /** Test seam: invoked inside the transaction, after files are placed and before it commits. */
        @Volatile
        internal var failBeforeSaveForTest: (() -> Unit)? = null
    }
}
