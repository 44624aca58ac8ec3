/*
 * Chooses whether a user-data write applies, repeats an earlier one, or conflicts, and hashes the
 * canonical bodies that identify repeats.
 */
package eu.z4.core.model

import java.security.MessageDigest

/** Pure decision logic for optimistic, idempotent user-data writes. */
object RevisionedWrites {
    fun decide(
        receipt: WriteReceipt?,
        requestId: String,
        fingerprint: String,
        expectedRevision: Int?,
        currentRevision: Int?,
    ): WriteDecision {
        require(requestId.isNotBlank() && fingerprint.isNotBlank())
        // A receipt means this request already ran: with a matching fingerprint the retry does
        // nothing, and with a different one it throws.
        if (receipt != null) {
            require(receipt.requestId == requestId)
            require(receipt.fingerprint == fingerprint) {
                "Request id reused for a different change"
            }
            return WriteDecision.AlreadyApplied
        }
        // null equals null, so a create that expects no revision applies when none exists yet.
        return if (expectedRevision == currentRevision) {
            WriteDecision.Apply
        } else {
            WriteDecision.Conflict(currentRevision)
        }
    }

    /** Stable, collision-resistant fingerprint of a canonical write body. */
    fun fingerprint(canonical: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
