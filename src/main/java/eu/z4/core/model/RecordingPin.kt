/*
 * Every RecordingPin is checked when it is built, so it always has a valid id, a 64-character
 * lowercase hex hash, and fields that suit its origin.
 */
package eu.z4.core.model

/** Identifies one recording by its origin, id and SHA-256. */
data class RecordingPin(
    val origin: MediaOrigin,
    val id: String,
    val sha256: String,
    /** Required for package resources. */
    val packageId: String? = null,
    val packageVersion: Int? = null,
    /** Must be false for library pins. */
    val bundled: Boolean = false,
    val revision: Int? = null,
) {
    init {
        require(ContentIds.valid(id))
        require(Regex("^[0-9a-f]{64}$").matches(sha256)) { "Invalid SHA-256" }
        // Package pins need packageId, a positive packageVersion and no revision; library pins
        // need the reverse, with bundled false.
        when (origin) {
            MediaOrigin.PACKAGE_RESOURCE ->
                require(packageId?.isNotBlank() == true &&
                    (packageVersion ?: 0) > 0 && revision == null)
            MediaOrigin.LIBRARY ->
                require((revision ?: 0) > 0 && packageId == null &&
                    packageVersion == null && !bundled)
        }
    }
}
