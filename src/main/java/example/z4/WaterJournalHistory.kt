/*
 * Holds a paged journal history's state for items of type T, starting with an empty, loading page
 * and no next cursor.
 */
package example.z4

import example.z4.data.WaterJournalPage

public data class WaterJournalHistory<T : Any>(
    public val page: WaterJournalPage<T> = WaterJournalPage(
        records = emptyList(),
        unreadable = 0,
        older = null,
    ),
    public val loading: Boolean = true,
    public val failed: Boolean = false,
    public val hasNewer: Boolean = false,
)
