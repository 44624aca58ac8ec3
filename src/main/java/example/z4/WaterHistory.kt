/*
 * Holds one water history screen's state: the current page, starting empty with no cursor, and
 * loading, failure and newer-data flags.
 */
package example.z4

import example.z4.data.WaterPage
import example.z4.data.WaterRows

public data class WaterHistory(
    public val page: WaterPage = WaterPage(WaterRows(events = emptyList(), unreadable = 0), null),
    public val loading: Boolean = true,
    public val failed: Boolean = false,
    public val hasNewer: Boolean = false,
)
