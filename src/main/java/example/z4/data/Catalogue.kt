/*
 * Offers filtered views over catalogue entries, recomputed on every access.
 */
package example.z4.data

/** A loaded catalogue of foods and recipes. */
data class Catalogue(
    val entries: List<CatalogueEntry> = emptyList(),
    val unreadable: Int = 0
) {
    val foods: List<CatalogueEntry> get() = entries.filter { it.food != null }
    val recipes: List<CatalogueEntry> get() = entries.filter { it.recipe != null }
    val favourites: List<CatalogueEntry> get() = entries.filter { it.favourite }
    /**
     * Keeps only entries with a last-used time, newest first, capped at limit: 10 such entries
     * with the default limit give the latest 8.
     */
    fun recent(limit: Int = 8): List<CatalogueEntry> =
        entries.filter { it.lastUsedAtMs != null }.sortedByDescending { it.lastUsedAtMs }.take(limit)
    fun entry(id: String): CatalogueEntry? = entries.firstOrNull { it.id == id }
}
