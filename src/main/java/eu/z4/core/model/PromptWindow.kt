/*
 * A same-day time window for a schedule, checked at construction for whole minutes and for start
 * and end order.
 */
package eu.z4.core.model

import java.time.LocalTime

/**
 * When a schedule is allowed to prompt.
 *
 * A [fixed] window (`start == end`) is a single instant; otherwise the window
 * spans from [start] to [end] on the same day. Whole minutes only.
 */
data class PromptWindow(val start: LocalTime, val end: LocalTime) {
    init {
        require(start.second == 0 && start.nano == 0 && end.second == 0 && end.nano == 0) {
            "Whole minutes only"
        }
        // Equal times pass, so 09:00–09:00 is a fixed instant, while 22:00–01:00 is rejected.
        require(!end.isBefore(start)) { "A window ends after it starts (no overnight windows)" }
    }

    val fixed: Boolean get() = start == end
}
