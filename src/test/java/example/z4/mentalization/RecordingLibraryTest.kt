/*
 * Tests of RecordingLibrary over its real Room database (in memory): a pack import is all or
 * nothing, both for a bad entry and for a failure while the rows are written, and an upgrade keeps
 * the older revision's audio only while a pin holds it.
 */
package example.z4.mentalization

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.RecordingPin
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, RecordingDatabase::class.java).build()
    private val library = RecordingLibrary(app, db)

    @After
    fun tearDown() {
        RecordingLibrary.references = null
        RecordingLibrary.failBeforeSaveForTest = null
        db.close()
    }

    /** One pack entry: (id, revision, file name, audio bytes, declared SHA-256 or null for the true one). */
    private data class Entry(val id: String, val revision: Int, val file: String, val audio: String, val sha: String? = null)

    private fun sha(bytes: ByteArray) = RecordingLibrary.sha256Of(bytes.inputStream())

    /** Writes a pack and tells the shadow retriever that each staged entry lasts a minute. */
    private fun pack(vararg entries: Entry): Uri {
        val manifest = JSONArray()
        entries.forEach { e ->
            manifest.put(
                JSONObject().put("id", e.id).put("revision", e.revision).put("title", "Talk ${e.id}")
                    .put("language", "en").put("category", "Calm").put("file", e.file)
                    .put("sha256", e.sha ?: sha(e.audio.toByteArray())),
            )
            ShadowMediaMetadataRetriever.addMetadata(
                File(app.cacheDir, "recording-import/${e.file}").path,
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                "60000",
            )
        }
        val zip = File.createTempFile("pack", ".zip", app.cacheDir)
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("recordings.json"))
            out.write(JSONObject().put("schema", "z4.recordings.v1").put("recordings", manifest).toString().toByteArray())
            entries.forEach { e ->
                out.putNextEntry(ZipEntry(e.file))
                out.write(e.audio.toByteArray())
            }
        }
        return Uri.fromFile(zip)
    }

    private fun pin(id: String, revision: Int, audio: String) =
        RecordingPin(MediaOrigin.LIBRARY, id, sha(audio.toByteArray()), revision = revision)

    @Test
    fun aPackIsImportedWholeOrNotAtAll() = runBlocking {
        val bad = pack(Entry("a", 1, "a.wav", "audio a"), Entry("b", 1, "b.wav", "audio b", sha = sha("other".toByteArray())))
        val refused = assertThrows(ImportException::class.java) { runBlocking { library.importPack(bad) } }
        assertEquals("Recording 2: b.wav does not match its SHA-256.", refused.message)
        assertTrue(db.recordings().all().isEmpty())

        // A failure while the rows are written rolls them back and deletes the files just placed.
        RecordingLibrary.failBeforeSaveForTest = { error("disk full") }
        val good = pack(Entry("a", 1, "a.wav", "audio a"), Entry("b", 1, "b.wav", "audio b"))
        assertThrows(ImportException::class.java) { runBlocking { library.importPack(good) } }
        assertTrue(db.recordings().all().isEmpty())
        assertTrue(db.recordings().revisions().isEmpty())
        assertEquals(emptyList<String>(), library.directory.list()!!.toList())

        RecordingLibrary.failBeforeSaveForTest = null
        assertEquals(listOf("Talk a", "Talk b"), library.importPack(good).added)
        assertEquals(2, library.directory.list()!!.size)
    }

    @Test
    fun anUpgradeKeepsTheOldAudioOnlyWhilePinned() = runBlocking {
        val v1 = pin("talk", 1, "first take")
        RecordingLibrary.references = { setOf("talk" to 1) }
        library.importPack(pack(Entry("talk", 1, "talk.wav", "first take")))
        db.recordings().setFavourite("talk", true)

        val report = library.importPack(pack(Entry("talk", 2, "talk.wav", "second take")))
        assertEquals(listOf("Talk talk"), report.upgraded)
        val current = db.recordings().get("talk")!!
        assertEquals(2 to true, current.revision to current.favourite)
        assertNotNull(library.playableFile(v1))
        // The player resolves the current revision; a stale revision no longer resolves.
        val ref = library.rebuild("talk", null)!!
        assertEquals(Uri.fromFile(File(library.directory, current.fileName)), library.resolveUri(ref))
        assertNull(library.rebuild("talk", 1))

        // Once nothing pins revision 1, cleanup retires its audio and deletes the file.
        RecordingLibrary.references = { emptySet() }
        library.cleanUp()
        assertFalse(library.retained(v1))
        assertNull(library.playableFile(v1))
        assertEquals(listOf(current.fileName), library.directory.list()!!.toList())

        // Removing a pinned recording keeps its audio.
        RecordingLibrary.references = { setOf("talk" to 2) }
        assertTrue(library.remove("talk"))
        assertNull(db.recordings().get("talk"))
        assertNotNull(library.playableFile(pin("talk", 2, "second take")))
    }
}
