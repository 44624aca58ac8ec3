/*
 * Models an unguided timer of 1 to 180 minutes. It turns the bell settings into millisecond
 * offsets, and then into a timeline of bells and silences. segments() builds on bellOffsetsMs(),
 * so both agree on bell times.
 */
package eu.z4.core.model

data class UnguidedTimer(val durationMinutes: Int, val bells: TimerBells) {
    /**
     * Construction throws IllegalArgumentException outside 1..180, so the total is always
     * positive.
     */
    init { require(durationMinutes in 1..MAX_MINUTES) { "A timer is 1–$MAX_MINUTES minutes" } }

    /** Sorted, de-duplicated bell offsets: opening, then every boundary strictly inside
     *  (a bell AT the end shares the same instant as the closing bell — one bell), then the end. */
    fun bellOffsetsMs(): List<Long> {
        val total = durationMinutes * 60_000L
        return sortedSetOf<Long>().apply {
            if (bells.opening) add(0L)
            bells.intervalMinutes?.let { step ->
                var offset = step * 60_000L
                // Example: 10 minutes with step 5 adds only 300000 here; the 600000 bell comes
                // only from the ending flag.
                while (offset < total) { add(offset); offset += step * 60_000L }
            }
            if (bells.ending) add(total)
        }.toList()
    }

    fun segments(): List<TimerSegment> {
        val total = durationMinutes * 60_000L
        val bellSet = bellOffsetsMs().toSet()
        // Every bell instant, plus the start and the end, is a cut between segments.
        val markers = (bellSet + 0L + total).sorted()
        val out = mutableListOf<TimerSegment>()
        for (i in markers.indices) {
            val at = markers[i]
            if (at in bellSet) out += TimerSegment.Bell(at)
            // Example: opening off, step 5, ending on gives Silence(0,300000), Bell(300000),
            // Silence(300000,300000), Bell(600000).
            if (i + 1 < markers.size) out += TimerSegment.Silence(at, markers[i + 1] - at)
        }
        return out
    }

    companion object { const val MAX_MINUTES = 180 }
}
