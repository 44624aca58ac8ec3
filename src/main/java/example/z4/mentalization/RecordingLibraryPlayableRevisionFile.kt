/*
 * Resolves a pin to the audio file of its exact revision. It returns null if the revision is
 * missing, the stored hash differs, the audio is not retained, the file is absent, or the file's
 * hash differs.
 */
package example.z4.mentalization

import eu.z4.core.model.RecordingPin
import java.io.File

suspend fun RecordingLibrary.playableRevisionFile(pin: RecordingPin): File? {
    val wanted = pin.revision ?: return null
    val retained = dao.revision(pin.id, wanted) ?: return null
    if (retained.sha256 != pin.sha256 || !retained.audioRetained) return null
    val file = File(directory, retained.fileName)
    // Only hand out the file if its contents still match the pinned SHA-256.
    if (!file.isFile) return null
    // The whole file is re-hashed on every call.
    val bytes = file.inputStream().use { RecordingLibrary.sha256Of(it) }
    return file.takeIf { bytes == pin.sha256 }
}
