/*
 * Sums water events per local date over the seven days ending on a chosen day, and gives zero for
 * days without events.
 */
package eu.z4.core.model

import java.time.LocalDate

/** Pure local-date totals for the week ending on the selected calendar day. */
object HydrationSummaries {
  fun weekEnding(day: LocalDate, events: List<WaterEvent>): WaterWeekSummary {
    val first = day.minusDays(6)
    val totals = mutableMapOf<LocalDate, Long>()
    events
        .filter { !it.localDate.isBefore(first) && !it.localDate.isAfter(day) }
        .forEach { event ->
          val date = event.localDate
          // addExact throws ArithmeticException on overflow rather than wrapping to a wrong total.
          totals[date] = Math.addExact(totals[date] ?: 0L, event.millilitres.toLong())
        }
    // Always seven entries, oldest first, with the last one being day.
    val days =
        (0L..6L).map { offset ->
          val date = first.plusDays(offset)
          WaterDaySummary(date = date, knownMillilitres = totals[date] ?: 0L)
        }
    return WaterWeekSummary(endingOn = day, days = days)
  }
}
