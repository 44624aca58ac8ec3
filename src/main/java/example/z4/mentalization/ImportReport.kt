/*
 * Groups entry names by outcome, and total is recomputed from the three list sizes on each read.
 */
package example.z4.mentalization

/**
 * Summary of an import, grouped by outcome; `total = added + upgraded + unchanged`.
 */
data class ImportReport(
    val added: List<String>,
    val upgraded: List<String>,
    val unchanged: List<String>,
) {
    val total: Int get() = added.size + upgraded.size + unchanged.size
}
