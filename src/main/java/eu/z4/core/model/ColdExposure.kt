/*
 * An immutable cold exposure record whose init block throws on bad input, so every built instance
 * already meets these limits.
 */
package eu.z4.core.model

import java.math.BigDecimal
import java.time.Duration
import java.time.ZoneId

data class ColdExposure(
    val id: String,
    val revision: Long = 0,
    val type: String,
    val startedAtMs: Long,
    val zoneId: String,
    val elapsedMs: Long,
    val temperatureC: BigDecimal? = null,
    val notes: String = "",
    val outcome: ExposureOutcome = ExposureOutcome.LOGGED,
    val sessionId: String? = null,
    val endedAtMs: Long? = null,
    val phaseId: String? = null,
    val attempt: Int? = null,
) {
    init {
        require(id.isNotBlank() && id.length <= 100 && revision >= 0)
        require(type.isNotBlank() && type.length <= 80)
        // Called only for its check: an unknown or malformed zone id throws here and stops
        // construction.
        ZoneId.of(zoneId)
        require(elapsedMs >= 0 && notes.length <= 2000)
        require(sessionId == null || (sessionId.isNotBlank() && sessionId.length <= 100))
        // Session, phase and attempt come together: all null, or all set, so attempt 0 with a
        // phase passes but a session without a phase fails.
        require(
            if (sessionId == null) phaseId == null && attempt == null
            else phaseId != null && phaseId.isNotBlank() && attempt != null && attempt >= 0,
        ) { "A linked exposure needs its exact session, phase and attempt" }
        // Keeps decimals small, e.g. 12.5 has precision 3 and scale 1 and passes.
        require(temperatureC == null || (temperatureC.precision() <= 16 && temperatureC.scale() in -6..6))
    }

    val duration: Duration get() = Duration.ofMillis(elapsedMs)
}
