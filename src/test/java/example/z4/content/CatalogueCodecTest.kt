/*
 * Tests of CatalogueCodec.decode: a package with an audio resource and an AUDIO activity decodes
 * into its catalogue, and a resource whose bytes differ from its declared SHA-256 is refused.
 */
package example.z4.content

import android.app.Application
import eu.z4.core.model.ContentException
import eu.z4.core.model.ExecutionType
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogueCodecTest {
    private val audio = "calm audio".toByteArray()
    /**
     * The digest is written as lowercase hex with two digits per byte, the form the package's
     * sha256 field carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
    /**
     * The package declares one RECORDING resource with that checksum and one AUDIO activity that
     * names it through recordingId.
     */
    private val raw = """
        {"schemaVersion":1,"packageId":"z4.test","packageVersion":2,"title":"Test",
         "resources":[{"id":"calm-audio","kind":"RECORDING","path":"audio/calm.mp3","sha256":"$sha"}],
         "activities":[{"id":"mind.calm","revision":1,"moduleId":3,"execution":"AUDIO","title":{"en":"Calm"},
           "recordingId":"calm-audio","provenance":{"source":"Test","status":"DEVELOPMENT"}}]}
    """.trimIndent()

    @Test
    fun decodesAPackageWithItsVerifiedResources() {
        val read = mutableListOf<String>()
        // The loader records every path it is asked for and returns bytes only for the declared
        // path, and null for any other.
        val content = CatalogueCodec.decode(raw) { path -> read += path; audio.takeIf { path == "audio/calm.mp3" } }

        assertEquals("z4.test" to 2, content.packageId to content.packageVersion)
        // The resource is read exactly once, at its declared path.
        assertEquals(listOf("audio/calm.mp3"), read)
        assertEquals(sha, content.resource("calm-audio")?.sha256)
        val activity = content.catalogue["mind.calm"]!!
        assertEquals(ExecutionType.AUDIO, activity.execution)
        assertEquals("calm-audio", activity.recordingId)
        // The activity's DEVELOPMENT provenance status is what makes the package report
        // development content.
        assertTrue(content.hasDevelopmentContent)
    }

    @Test
    fun refusesAResourceThatDoesNotMatchItsChecksum() {
        val error = assertThrows(ContentException::class.java) {
            // Every path now yields other bytes, so the checksum check fails and decode throws a
            // ContentException naming the resource.
            CatalogueCodec.decode(raw) { "other audio".toByteArray() }
        }
        assertEquals("Resource calm-audio does not match its checksum", error.message)
    }
}
