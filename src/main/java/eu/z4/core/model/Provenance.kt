/*
 * Pairs content with its source and review status, and the source must be non-blank and at most
 * 500 characters.
 */
package eu.z4.core.model

/** Where a piece of open content came from and how much it has been checked. */
data class Provenance(
    /** Source note or citation line. */
    val source: String,
    val status: ContentStatus,
    /** Optional free note - why this status, what was checked. */
    val note: String? = null,
) {
    init {
        // When this fails, check throws ContentException, an IllegalArgumentException.
        check(source.isNotBlank() && source.length <= 500) { "Provenance source is required" }
    }
}
