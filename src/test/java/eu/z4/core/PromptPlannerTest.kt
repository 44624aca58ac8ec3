/*
 * Tests of prompt planning: policy states, the seeded minute inside a schedule's window, the
 * horizon, the daily cap, the minimum gap, snoozes, the delivery gate and quiet hours.
 */
package eu.z4.core

import eu.z4.core.model.PlannedPrompt
import eu.z4.core.model.PromptEvent
import eu.z4.core.model.PromptOutcome
import eu.z4.core.model.PromptPlanner
import eu.z4.core.model.PromptPolicy
import eu.z4.core.model.PromptRules
import eu.z4.core.model.PromptSchedule
import eu.z4.core.model.PromptTarget
import eu.z4.core.model.PromptWindow
import eu.z4.core.model.QuietHours
import eu.z4.core.model.Z4Module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Unless a test passes other values, every plan is made in Berlin time from Monday 3 March 2025 at
 * 08:00 with seed 7, under a policy of three deliveries a day, 90 minutes between fresh prompts
 * and two snoozes of 15 minutes.
 */
class PromptPlannerTest {

    private val zone = ZoneId.of("Europe/Berlin")
    private val monday = LocalDate.of(2025, 3, 3)
    private val policy = PromptPolicy(
        enabled = true, quietHours = null, minGapMinutes = 90, dailyCap = 3, snoozeMinutes = 15, maxSnoozes = 2,
    )

    /**
     * Turns a local wall time on a date in the given zone into epoch milliseconds.
     */
    private fun at(h: Int, m: Int, s: Int = 0, date: LocalDate = monday, zone: ZoneId = this.zone) =
        date.atTime(h, m, s).atZone(zone).toInstant().toEpochMilli()

    private fun time(h: Int, m: Int) = LocalTime.of(h, m)

    /**
     * By default a walk prompt every day from 09:00 to 17:00.
     */
    private fun schedule(
        id: String = "walk",
        from: LocalTime = time(9, 0),
        to: LocalTime = time(17, 0),
        days: Set<DayOfWeek> = DayOfWeek.entries.toSet(),
    ) = PromptSchedule(id, "Walk", PromptTarget.Module(Z4Module.CARDIO_EXERCISE), days, PromptWindow(from, to))

    /**
     * The occurrence id comes from the schedule id and the date, as in walk@2025-03-03.
     */
    private fun event(schedule: String, atMs: Long, outcome: PromptOutcome, date: LocalDate = monday) =
        PromptEvent(PromptRules.occurrence(schedule, date), schedule, date, atMs, outcome)

    private fun next(
        schedules: List<PromptSchedule> = listOf(schedule()),
        events: List<PromptEvent> = emptyList(),
        nowMs: Long = at(8, 0),
        seed: Long = 7,
        policy: PromptPolicy = this.policy,
        zone: ZoneId = this.zone,
    ) = PromptPlanner.next(policy, schedules, events, zone, nowMs, seed)

    @Test
    fun thePolicyDisablesPausesOrPlans() {
        val plain = next()!!
        // The same inputs and seed give the same plan.
        assertEquals(plain, next())
        assertEquals(PlannedPrompt("walk@2025-03-03", "walk", monday, plain.atMs, 0), plain)
        assertNull(next(policy = policy.copy(enabled = false)))
        assertNull(next(policy = policy.copy(pausedUntilMs = Long.MAX_VALUE)))
        // A pause that ended at 07:59, before now at 08:00, changes nothing.
        assertEquals(plain, next(policy = policy.copy(pausedUntilMs = at(7, 59))))
        val pauseEnd = at(12, 0, date = monday.plusDays(2))
        // A pause until Wednesday noon moves the plan to Wednesday, at or after the end of the
        // pause.
        val paused = next(policy = policy.copy(pausedUntilMs = pauseEnd))!!
        assertEquals(monday.plusDays(2), paused.date)
        assertTrue(paused.atMs >= pauseEnd)
    }

    @Test
    fun theSeededMinuteIsALegalMinuteOfTheWindow() {
        // Quiet hours cover 09:00 and 09:01 but not their end at 09:02, and the window's end
        // minute 09:03 can be used, so only two minutes are legal.
        val quiet = policy.copy(quietHours = QuietHours(time(9, 0), time(9, 2)))
        val window = listOf(schedule(from = time(9, 0), to = time(9, 3)))
        // 32 seeds reach both legal minutes and nothing else.
        val chosen = (0L..31L).map { next(window, seed = it, policy = quiet)!!.atMs }.toSet()
        assertEquals(setOf(at(9, 2), at(9, 3)), chosen)
        // A seeded minute before now gives way to the first legal minute after it.
        (0L..7L).forEach {
            assertEquals(at(9, 3), next(window, nowMs = at(9, 2, 30), seed = it, policy = quiet)!!.atMs)
        }
        // A window whose start equals its end still has its one minute.
        assertEquals(at(10, 0), next(listOf(schedule(from = time(10, 0), to = time(10, 0))))!!.atMs)
    }

    @Test
    fun minutesInADaylightSavingGapAreSkipped() {
        val springForward = LocalDate.of(2025, 3, 30)
        // On 30 March 2025 Berlin clocks jump from 02:00 to 03:00, so in the window 02:00 to 03:00
        // only 03:00 exists.
        val night = listOf(schedule(from = time(2, 0), to = time(3, 0), days = setOf(DayOfWeek.SUNDAY)))
        // Planned from Saturday noon, every seed lands on that single minute.
        val saturdayNoon = at(12, 0, date = springForward.minusDays(1))
        (0L..7L).forEach {
            assertEquals(at(3, 0, date = springForward), next(night, nowMs = saturdayNoon, seed = it)!!.atMs)
        }
    }

    @Test
    fun anOccurrenceIsIssuedOnceSoAWeeklyScheduleMovesToNextWeek() {
        val mondays = listOf(schedule(days = setOf(DayOfWeek.MONDAY)))
        // This Monday's occurrence has already been dismissed.
        val used = listOf(event("walk", at(9, 30), PromptOutcome.DISMISSED))
        val planned = next(mondays, used, nowMs = at(10, 0))!!
        assertEquals("walk@2025-03-10", planned.occurrence)
    }

    @Test
    fun theDailyCapCountsDeliveriesByLocalDate() {
        val tokyo = ZoneId.of("Asia/Tokyo")
        // 00:30 on Monday in Tokyo is still Sunday in UTC.
        val delivered = at(0, 30, zone = tokyo)
        // The event is dated Sunday, but its delivery falls on Monday in Tokyo.
        val events = listOf(event("late", delivered, PromptOutcome.DELIVERED, monday.minusDays(1)))
        // With a cap of 3, one delivery leaves Monday open.
        assertEquals(monday, next(events = events, nowMs = delivered, zone = tokyo)!!.date)
        val capped = next(events = events, nowMs = delivered, policy = policy.copy(dailyCap = 1), zone = tokyo)!!
        // With a cap of 1 that delivery fills Monday, so the cap goes by the local date of the
        // delivery time, not by the event's date.
        assertEquals(monday.plusDays(1), capped.date)
    }

    @Test
    fun freshPromptsKeepTheMinimumGapAndTiesGoToTheSmallerOccurrence() {
        val delivered = listOf(event("tea", at(10, 0), PromptOutcome.DELIVERED))
        // The 90-minute gap after 10:00 allows 11:30 at the earliest, the window's last minute, so
        // every seed gives 11:30.
        val window = listOf(schedule(from = time(10, 0), to = time(11, 30)))
        (0L..3L).forEach { assertEquals(at(11, 30), next(window, delivered, nowMs = at(10, 5), seed = it)!!.atMs) }
        val noon = time(12, 0)
        // Both schedules want 12:00, and a-tea sorts before b-walk, so it wins although it is
        // listed second.
        val tie = next(listOf(schedule("b-walk", noon, noon), schedule("a-tea", noon, noon)))!!
        assertEquals("a-tea", tie.scheduleId)
    }

    @Test
    fun aSnoozeIsPendingWhileItIsTheLatestEvent() {
        val mondays = schedule(days = setOf(DayOfWeek.MONDAY))
        val history = listOf(
            event("walk", at(10, 0), PromptOutcome.DELIVERED),
            event("walk", at(10, 5), PromptOutcome.SNOOZED),
        )
        // The snooze ignores the minimum gap after the delivery at 10:00.
        assertEquals(
            PlannedPrompt("walk@2025-03-03", "walk", monday, at(10, 20), 1),
            next(listOf(mondays), history, nowMs = at(10, 6)),
        )
        // An OPENED event after the snooze means the snooze is no longer the latest event.
        val opened = history + event("walk", at(10, 7), PromptOutcome.OPENED)
        assertEquals(0, next(listOf(mondays), opened, nowMs = at(10, 8))!!.snooze)
        // Once now is past the snooze time of 10:20, the plan is a fresh one again.
        assertEquals(0, next(listOf(mondays), history, nowMs = at(10, 21))!!.snooze)
        // A disabled schedule gives no plan, even with a snooze pending.
        assertNull(next(listOf(mondays.copy(enabled = false)), history, nowMs = at(10, 6)))
    }

    @Test
    fun deliveryIsPermittedOnlyOnTimeAndInsideTheWindow() {
        val walk = schedule()
        val planned = PlannedPrompt("walk@2025-03-03", "walk", monday, at(16, 40), 0)
        fun permitted(nowMs: Long, p: PlannedPrompt = planned, s: PromptSchedule = walk, pol: PromptPolicy = policy) =
            PromptPlanner.permittedAtDelivery(pol, s, p, emptyList(), zone, nowMs)
        // One minute before the planned time.
        assertFalse(permitted(at(16, 39)))
        // 17:00:45 is still inside the window's last minute.
        assertTrue(permitted(at(17, 0, 45)))
        assertFalse(permitted(at(17, 1)))
        // Quiet hours from 16:30 block the delivery.
        assertFalse(permitted(at(16, 45), pol = policy.copy(quietHours = QuietHours(time(16, 30), time(18, 0)))))
        val morning = planned.copy(atMs = at(9, 0))
        // Thirty minutes late is still allowed.
        assertTrue(permitted(at(9, 30), morning))
        // One millisecond past thirty minutes is not.
        assertFalse(permitted(at(9, 30) + 1, morning))
        // Within the 30 minutes, but after local midnight.
        val allDay = schedule(from = time(0, 0), to = time(23, 59))
        assertFalse(permitted(at(0, 5, date = monday.plusDays(1)), planned.copy(atMs = at(23, 50)), allDay))
    }

    @Test
    fun deliveryKeepsTheCapAndTheGapForFreshPromptsOnly() {
        val walk = schedule()
        val planned = PlannedPrompt("walk@2025-03-03", "walk", monday, at(16, 40), 0)
        fun permitted(events: List<PromptEvent>, p: PlannedPrompt = planned) =
            PromptPlanner.permittedAtDelivery(policy, walk, p, events, zone, at(16, 45))
        // Deliveries at 09:00, 11:00 and 13:00, each 90 minutes or more apart.
        val three = listOf(9, 11, 13).map { event("tea$it", at(it, 0), PromptOutcome.DELIVERED) }
        // Two of them leave room under the cap of 3, while all three fill it.
        assertTrue(permitted(three.take(2)))
        assertFalse(permitted(three))
        val recent = listOf(event("tea", at(16, 0), PromptOutcome.DELIVERED))
        // A delivery 45 minutes earlier breaks the 90-minute gap.
        assertFalse(permitted(recent))
        // A snoozed prompt is exempt from the gap.
        assertTrue(permitted(recent, planned.copy(snooze = 1)))
        // Snooze number 3 exceeds the two allowed, even with no events at all.
        assertFalse(permitted(emptyList(), planned.copy(snooze = 3)))
    }

    @Test
    fun aRequestedSnoozeIsNumberedAndMustLandInsideTheWindow() {
        val walk = schedule()
        val occurrence = "walk@2025-03-03"
        val delivered = listOf(event("walk", at(10, 0), PromptOutcome.DELIVERED))
        fun request(atMs: Long, events: List<PromptEvent> = delivered, pol: PromptPolicy = policy) =
            PromptPlanner.requestedSnooze(pol, walk, events, zone, occurrence, monday, atMs)
        // Requested at 10:02, the first snooze lands 15 minutes later.
        assertEquals(PlannedPrompt(occurrence, "walk", monday, at(10, 17), 1), request(at(10, 2)))
        // 16:50 plus 15 minutes is 17:05, past the window's end.
        assertNull(request(at(16, 50)))
        assertNull(request(at(10, 2), pol = policy.copy(maxSnoozes = 0)))
        val twice = delivered + listOf(10, 20).map { event("walk", at(10, it), PromptOutcome.SNOOZED) }
        // Two recorded snoozes reach the maxSnoozes of 2.
        assertFalse(PromptPlanner.canSnooze(policy, twice, occurrence))
        // Without the last one only one snooze is recorded, so another is allowed.
        assertTrue(PromptPlanner.canSnooze(policy, twice.take(2), occurrence))
    }

    @Test
    fun quietHoursIncludeTheirStartAndWrapMidnight() {
        // This range wraps midnight: 22:00 is quiet and 07:00 is not.
        val night = QuietHours(time(22, 0), time(7, 0))
        assertEquals(
            listOf(false, true, true, false),
            listOf(time(21, 59), time(22, 0), time(6, 59), time(7, 0)).map(night::contains),
        )
        // Within one day the end is excluded too.
        val lunch = QuietHours(time(12, 0), time(13, 0))
        assertEquals(listOf(false, true, false), listOf(time(11, 59), time(12, 0), time(13, 0)).map(lunch::contains))
        // Equal start and end make an empty range, not a whole day.
        assertFalse(QuietHours(time(8, 0), time(8, 0)).contains(time(8, 0)))
    }
}
