/*
 * Holds a wall-clock time in a named zone and converts it to epoch milliseconds. Times that fall
 * in a gap are rejected, and times that fall in an overlap need an explicit offset.
 */
package eu.z4.core.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

data class JournalLocalMoment(
    val local:LocalDateTime,
    val zoneId:String,
    val offset:ZoneOffset?=null
) {
    val validOffsets:List<ZoneOffset> get()=ZoneId.of(zoneId).rules.getValidOffsets(local)
    fun toEpochMillis():Long {
        val offsets=validOffsets
        require(offsets.isNotEmpty()){"This local time does not exist in the selected timezone"}
        // In an overlap two offsets are valid, so singleOrNull yields null and the stored offset
        // must be set. A stored offset outside the valid list is rejected.
        val selected=offset ?: offsets.singleOrNull()
        require(selected!=null&&selected in offsets){"Select the UTC offset for this repeated local time"}
        return local.toInstant(selected).toEpochMilli()
    }
    companion object {
        /**
         * Keeps the actual offset, so a round trip through an overlap time returns the same
         * instant.
         */
        fun fromEpochMillis(atMs:Long,zoneId:String):JournalLocalMoment {
            val zoned=Instant.ofEpochMilli(atMs).atZone(ZoneId.of(zoneId))
            return JournalLocalMoment(zoned.toLocalDateTime(),zoneId,zoned.offset)
        }
    }
}
