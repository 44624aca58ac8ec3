/*
 * Plans the single next prompt to deliver and decides, at delivery time, whether a planned prompt
 * may still fire. next gathers candidates from two sources: occurrences whose latest event is a
 * snooze, and fresh scheduled occurrences found by scanning up to eight local days ahead. Each
 * fresh occurrence gets a seeded minute from timeFor. permittedAtDelivery is the shared gate used
 * for snoozes in next and in requestedSnooze, so cap, gap, window and quiet-hour rules match in
 * planning and delivery. All state comes in as arguments, and nothing is kept between calls.
 */
package eu.z4.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Deterministic planner for one-shot random prompts.
 *
 * The next prompt is a pure function of policy, schedules, history, timezone and a seed, so
 * recomputing it any number of times yields the same occurrence and time. The randomized time is
 * integer arithmetic over the allowed minutes, so it is independent of any random-number generator.
 */
object PromptPlanner {

    fun next(
        policy: PromptPolicy,
        schedules: List<PromptSchedule>,
        events: List<PromptEvent>,
        zone: ZoneId,
        nowMs: Long,
        seed: Long,
    ): PlannedPrompt? {
        if (!policy.enabled) return null
        val pausedUntil = policy.pausedUntilMs
        // A pause that is still running moves the planning start to its end, and an expired pause
        // has no effect. For example, nowMs 1000 and pausedUntil 5000 give 5000.
        val planningFromMs = if (pausedUntil != null && pausedUntil > nowMs) pausedUntil else nowMs
        val effectiveNowMs = maxOf(nowMs, planningFromMs)
        // An indefinite pause plans nothing.
        if (policy.pausedUntilMs == Long.MAX_VALUE) return null

        // The grouping serves two purposes: it finds pending snoozes, and it skips any fresh
        // occurrence that already has any event at all.
        val historyByOccurrence = events.groupBy { it.occurrence }
        val deliveries = events.filter { it.outcome == PromptOutcome.DELIVERED }
        // Disabled schedules neither issue fresh occurrences nor keep their pending snoozes.
        val enabledById = schedules.filter { it.enabled }.associateBy { it.id }

        val candidates = mutableListOf<PlannedPrompt>()

        // snoozed occurrences remain owned by their original schedule until resolved
        for ((occurrence, history) in historyByOccurrence) {
            // on equal timestamps the most recently recorded event wins
            val latest = history.asReversed().maxBy { it.atMs }
            // Only occurrences whose most recent event is a snooze are still pending. Any later
            // outcome closes them.
            if (latest.outcome != PromptOutcome.SNOOZED) continue
            val scheduleId = latest.scheduleId
            if (!enabledById.containsKey(scheduleId)) continue
            // If the addition overflows, the snooze is dropped instead of wrapping to a past time.
            val dueAt = runCatching { Math.addExact(latest.atMs, policy.snoozeMinutes * 60_000L) }
                .getOrNull() ?: continue
            // The snooze count is the number of snooze events so far. permittedAtDelivery rejects
            // it once it exceeds maxSnoozes.
            val planned = PlannedPrompt(
                occurrence, scheduleId, latest.date, dueAt,
                snooze = history.count { it.outcome == PromptOutcome.SNOOZED },
            )
            // Overdue snoozes are skipped rather than rescheduled.
            if (dueAt < effectiveNowMs) continue
            // The check runs at dueAt, so the snooze must still fall on the occurrence's original
            // local date and inside its window.
            if (permittedAtDelivery(policy, enabledById.getValue(scheduleId), planned, events, zone, dueAt)) {
                candidates += planned
            }
        }

        // the next scheduled fire, walking forward across gaps and exhausted days
        val lastDeliveryMs = deliveries.maxOfOrNull { it.atMs }
        val startDate = Instant.ofEpochMilli(effectiveNowMs).atZone(zone).toLocalDate()
        // Offsets 0..7 cover eight days, so a weekly schedule whose occurrence today is already
        // used is still reached next week.
        for (dayOffset in 0..7L) {
            val date = startDate.plusDays(dayOffset)
            // A day is skipped once its recorded deliveries reach the daily cap.
            if (deliveredOn(deliveries, date, zone) >= policy.dailyCap) continue
            for (schedule in enabledById.values) {
                if (date.dayOfWeek !in schedule.days) continue
                val occurrence = PromptRules.occurrence(schedule.id, date)
                if (occurrence in historyByOccurrence) continue // never issue the same occurrence twice
                // This enforces the minimum gap after the latest delivery. For example, a delivery
                // at 10:00 with a 90-minute gap allows nothing before 11:30.
                val earliest = maxOf(effectiveNowMs, (lastDeliveryMs ?: 0L) + policy.minGapMinutes * 60_000L)
                // A null result means no legal minute on that date is at or after earliest.
                val at = timeFor(schedule, date, zone, policy, seed, earliest) ?: continue
                candidates += PlannedPrompt(occurrence, schedule.id, date, at, 0)
            }
            // stop scanning further only once some candidate lands within this day
            if (candidates.isNotEmpty() && candidates.minOf { it.atMs } < date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()) break
        }

        // earliest first; occurrence id breaks ties, so recomputation never flips the result
        return candidates.minWithOrNull(compareBy<PlannedPrompt> { it.atMs }.thenBy { it.occurrence })
    }

    /** Checks whether the planned prompt may be delivered at [nowMs]. */
    fun permittedAtDelivery(
        policy: PromptPolicy,
        schedule: PromptSchedule,
        planned: PlannedPrompt,
        events: List<PromptEvent>,
        zone: ZoneId,
        nowMs: Long,
    ): Boolean {
        if (!policy.enabled || !schedule.enabled || policy.pausedAt(nowMs)) return false
        // The plan must belong to this schedule, and its occurrence id must be the one
        // PromptRules.occurrence derives for its date.
        if (schedule.id != planned.scheduleId ||
            planned.occurrence != PromptRules.occurrence(schedule.id, planned.date)
        ) return false
        if (planned.snooze !in 0..policy.maxSnoozes) return false
        if (nowMs < planned.atMs) return false
        // A prompt stays deliverable for 30 minutes after atMs. The sum is clamped so it cannot
        // overflow.
        val expiresAtMs =
            if (planned.atMs > Long.MAX_VALUE - PromptRules.LATE_TOLERANCE_MS) Long.MAX_VALUE else planned.atMs + PromptRules.LATE_TOLERANCE_MS
        if (nowMs > expiresAtMs) return false
        val local = Instant.ofEpochMilli(nowMs).atZone(zone)
        // A prompt that slips past local midnight is refused, even within its 30 minutes.
        if (local.toLocalDate() != planned.date) return false
        if (local.dayOfWeek !in schedule.days) return false
        if (policy.quietHours?.contains(local.toLocalTime()) == true) return false
        if (!schedule.window.fixed) {
            // Seconds are truncated, so 17:00:45 still counts as inside a window ending at 17:00.
            val minute = local.toLocalTime().withSecond(0).withNano(0)
            if (minute < schedule.window.start || minute > schedule.window.end) return false
        }

        val deliveries = events.filter { it.outcome == PromptOutcome.DELIVERED }
        if (deliveredOn(deliveries, local.toLocalDate(), zone) >= policy.dailyCap) return false
        // Only fresh prompts obey the minimum gap, so a snoozed prompt may follow a delivery
        // closely. The first clause also refuses when lastMs plus the gap would exceed the Long
        // range.
        if (planned.snooze == 0) {
            val lastMs = deliveries.maxOfOrNull { it.atMs }
            if (lastMs != null &&
                (lastMs > Long.MAX_VALUE - policy.minGapMinutes * 60_000L ||
                    nowMs < lastMs + policy.minGapMinutes * 60_000L)
            ) return false
        }
        return true
    }

    /** Plans a snooze relative to the instant it was requested. */
    fun requestedSnooze(
        policy: PromptPolicy,
        schedule: PromptSchedule,
        events: List<PromptEvent>,
        zone: ZoneId,
        occurrence: String,
        date: LocalDate,
        requestedAtMs: Long,
    ): PlannedPrompt? {
        if (!canSnooze(policy, events, occurrence)) return null
        val dueAt = runCatching { Math.addExact(requestedAtMs, policy.snoozeMinutes * 60_000L) }
            .getOrNull() ?: return null
        // The count includes this request, so the first snooze is numbered 1.
        val planned = PlannedPrompt(
            occurrence, schedule.id, date, dueAt,
            events.count { it.occurrence == occurrence && it.outcome == PromptOutcome.SNOOZED } + 1,
        )
        // The check runs at dueAt, so a snooze landing in quiet hours, outside the window or on
        // the next day yields null.
        return planned.takeIf { permittedAtDelivery(policy, schedule, it, events, zone, dueAt) }
    }

    fun canSnooze(policy: PromptPolicy, events: List<PromptEvent>, occurrence: String): Boolean {
        // A maximum of zero or less disables snoozing.
        if (policy.maxSnoozes <= 0) return false
        return events.count { it.occurrence == occurrence && it.outcome == PromptOutcome.SNOOZED } < policy.maxSnoozes
    }

    internal fun timeFor(
        schedule: PromptSchedule,
        date: LocalDate,
        zone: ZoneId,
        policy: PromptPolicy,
        seed: Long,
        earliestMs: Long,
    ): Long? {
        val window = schedule.window
        val legalInstants = buildList {
            // There is one entry per minute, with both ends inclusive: 09:00–09:03 gives four
            // minutes. Quiet minutes are skipped, and so are local times that fall in a
            // daylight-saving gap. In an overlap, ofLocal with a null preference uses the earlier
            // offset.
            for (minute in 0..(window.end.toSecondOfDay() - window.start.toSecondOfDay()) / 60) {
                val local = LocalDateTime.of(date, window.start.plusMinutes(minute.toLong()))
                if (policy.quietHours?.contains(local.toLocalTime()) == true) continue
                if (zone.rules.getValidOffsets(local).isNotEmpty()) {
                    add(ZonedDateTime.ofLocal(local, zone, null).toInstant().toEpochMilli())
                }
            }
        }
        if (legalInstants.isEmpty()) return null
        // floorMod keeps the index non-negative when mix returns a negative Int. For example, -7
        // with a size of 5 gives 3.
        val index = Math.floorMod(mix(seed, schedule.id, date), legalInstants.size)
        val chosen = legalInstants[index]
        // If the seeded minute is too early, the first legal minute at or after earliestMs is used
        // instead, not a second random draw.
        return if (chosen >= earliestMs) chosen else legalInstants.firstOrNull { it >= earliestMs }
    }

    /**
     * Deliveries are counted by their local date in zone, not by UTC day.
     */
    private fun deliveredOn(deliveries: List<PromptEvent>, date: LocalDate, zone: ZoneId): Int =
        deliveries.count { Instant.ofEpochMilli(it.atMs).atZone(zone).toLocalDate() == date }

    /** Stable, deterministically-ordered integer digest (splitmix-style) of (seed, schedule, day). */
    private fun mix(seed: Long, id: String, date: LocalDate): Int {
        // String.hashCode is specified by the platform, so the digest is the same across runs. The
        // shift-and-multiply rounds spread every input bit, and only the low 32 bits are returned.
        var h = seed xor (id.hashCode() * -7046029254386353131L) xor (date.toEpochDay() * -7046029254386353131L)
        h = h xor (h ushr 33)
        h *= -0xae502812aa7333L
        h = h xor (h ushr 33)
        h *= -0x3b314601e57a13adL
        h = h xor (h ushr 33)
        return h.toInt()
    }
}
