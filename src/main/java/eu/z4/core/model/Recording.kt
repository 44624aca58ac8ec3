/*
 * Describes one revision of a recording through its metadata, byte size and SHA-256 digest. The
 * constructor checks every field against the limits and patterns in the companion object. It
 * throws IllegalArgumentException at the first failing check.
 */
package eu.z4.core.model

data class Recording(
    val id: String,
    val revision: Int,
    val title: String,
    val description: String = "",
    val language: String,
    val category: String,
    val durationMs: Long,
    val sha256: String,
    val bytes: Long,
    val source: RecordingSource,
) {
    init {
        require(ContentIds.valid(id)) { "Invalid recording id" }
        require(revision in 1..1_000_000) { "Invalid revision" }
        require(title.isNotBlank() && title.length <= MAX_TITLE) { "Title must be 1–$MAX_TITLE characters" }
        require(description.length <= MAX_DESCRIPTION) { "Description is at most $MAX_DESCRIPTION characters" }
        require(LANGUAGE.matches(language)) { "Invalid language tag" }
        require(category.isNotBlank() && category.length <= MAX_CATEGORY) { "Category must be 1–$MAX_CATEGORY characters" }
        require(durationMs in 1..MAX_DURATION_MS) { "Duration must be positive and at most 6 hours" }
        require(SHA256.matches(sha256)) { "Invalid SHA-256" }
        // A zero-byte recording fails, since the range starts at 1.
        require(bytes in 1..MAX_BYTES) { "A recording is at most 300 MB" }
    }

    companion object {
        const val MAX_TITLE = 120
        const val MAX_DESCRIPTION = 2_000
        const val MAX_CATEGORY = 60
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours; the Long literals keep the
         * product in Long.
         */
        const val MAX_DURATION_MS = 6L * 60L * 60L * 1_000L
        /**
         * 300 × 1024 × 1024 = 314,572,800 bytes.
         */
        const val MAX_BYTES = 300L * 1_024L * 1_024L

        /** BCP-47-like tag — language, then optional subtags (fr-CH, my-Qaag, yue-Latn-HK). */
        val LANGUAGE = Regex("""^[a-z]{2,3}(?:-[A-Za-z0-9]{2,8})*$""")
        /**
         * Exactly 64 lowercase hex digits, so uppercase digests fail.
         */
        val SHA256 = Regex("""^[0-9a-f]{64}$""")
    }
}
