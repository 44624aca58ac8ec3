/*
 * Converts an edited date and time of a water event to epoch milliseconds, and merges chosen
 * fields from one hydration settings value into another.
 */
package eu.z4.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Resolves an edited local date and time in the given zone to epoch milliseconds. */
fun resolveWaterTime(original: WaterEvent, date: String, time: String, zoneId: String): Long {
  val local = LocalDate.parse(date).atTime(LocalTime.parse(time))
  val zone = ZoneId.of(zoneId)
  // A gap in the zone's rules gives no valid offsets and is rejected; an overlap, such as when
  // clocks go back, gives two.
  val offsets = zone.rules.getValidOffsets(local)
  require(offsets.isNotEmpty()) { "This local time does not exist" }

  // In the same zone, keep the original offset while it is still valid for the local time.
  val previousOffset =
      Instant.ofEpochMilli(original.drankAtMs).atZone(ZoneId.of(original.zoneId)).offset
  // In an overlap in an unchanged zone, keeping the original offset stops a re-save from moving
  // the event's instant; otherwise the first listed offset is used.
  val offset =
      if (original.zoneId == zoneId && previousOffset in offsets) previousOffset else offsets.first()
  // ofLocal is given an offset already known to be valid, so it resolves exactly that instant.
  return ZonedDateTime.ofLocal(local, zone, offset).toInstant().toEpochMilli()
}

/** Takes the listed fields from [desired] and keeps the others. */
fun HydrationSettings.applyFields(
    desired: HydrationSettings,
    fields: Set<HydrationField>,
): HydrationSettings =
    HydrationSettings(
        firstMl = if (HydrationField.FIRST in fields) desired.firstMl else this.firstMl,
        secondMl = if (HydrationField.SECOND in fields) desired.secondMl else this.secondMl,
        thirdMl = if (HydrationField.THIRD in fields) desired.thirdMl else this.thirdMl,
        dailyTargetMl =
            if (HydrationField.TARGET in fields) desired.dailyTargetMl else this.dailyTargetMl,
    )
