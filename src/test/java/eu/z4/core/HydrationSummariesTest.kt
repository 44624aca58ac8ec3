/*
 * Tests of hydration summaries across days: the seven zero-filled days of a week, each drink
 * counted on its own zone's date, and the edited local time that decides that date.
 */
package eu.z4.core

import eu.z4.core.model.HydrationSummaries
import eu.z4.core.model.WaterEvent
import eu.z4.core.model.resolveWaterTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class HydrationSummariesTest {

    private val sunday = LocalDate.of(2025, 3, 9)

    private fun drink(ml: Int, date: LocalDate, hour: Int, zone: String = "Europe/Berlin") = WaterEvent(
        "w$ml-$date-$hour", ml, date.atTime(hour, 0).atZone(ZoneId.of(zone)).toInstant().toEpochMilli(), zone,
    )

    @Test
    fun aWeekHasSevenZeroFilledDaysOldestFirst() {
        val events = listOf(
            drink(300, sunday, 8),
            drink(200, sunday, 20),
            drink(250, sunday.minusDays(6), 12),
            drink(999, sunday.minusDays(7), 12),
            drink(999, sunday.plusDays(1), 12),
        )
        val week = HydrationSummaries.weekEnding(sunday, events)
        assertEquals((6L downTo 0L).map { sunday.minusDays(it) }, week.days.map { it.date })
        assertEquals(listOf(250L, 0L, 0L, 0L, 0L, 0L, 500L), week.days.map { it.knownMillilitres })
        assertEquals(750L, week.knownMillilitres)
    }

    @Test
    fun aDrinkCountsOnTheDateOfItsOwnZone() {
        // 21:00 on Sunday in New York is already Monday in Berlin.
        val late = drink(400, sunday, 21, "America/New_York")
        val berlin = late.copy(zoneId = "Europe/Berlin")
        assertEquals(400L, HydrationSummaries.weekEnding(sunday, listOf(late)).days.last().knownMillilitres)
        assertEquals(0L, HydrationSummaries.weekEnding(sunday, listOf(berlin)).knownMillilitres)
    }

    @Test
    fun anEditedTimeRejectsAGapAndKeepsItsOffsetInAnOverlap() {
        val zone = "Europe/Berlin"
        assertThrows(IllegalArgumentException::class.java) {
            resolveWaterTime(drink(200, sunday, 12), "2025-03-30", "02:30", zone)
        }
        // 02:30 on 26 October 2025 happens twice in Berlin; a drink at the second one stays there.
        val secondPass = LocalDate.of(2025, 10, 26).atTime(2, 30).atZone(ZoneId.of(zone)).withLaterOffsetAtOverlap()
        val original = WaterEvent("w", 200, secondPass.toInstant().toEpochMilli(), zone)
        assertEquals(original.drankAtMs, resolveWaterTime(original, "2025-10-26", "02:30", zone))
        // Saved from another zone, the earlier offset is taken.
        val fromParis = original.copy(zoneId = "Europe/Paris")
        assertEquals(original.drankAtMs - 3_600_000, resolveWaterTime(fromParis, "2025-10-26", "02:30", zone))
    }
}
