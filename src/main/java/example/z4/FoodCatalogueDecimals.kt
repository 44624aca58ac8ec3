/*
 * Validates user-entered decimal text for catalogue fields, with optional mapping blank input to
 * an absent value and invalid input to null.
 */
package example.z4

import java.math.BigDecimal

/** Parses decimal text: surrounding space is trimmed, a comma or full stop separates the decimals, and the value must be non-negative with no more than six places or twelve digits. */
fun parseDecimal(text: String): BigDecimal? {
    val normalised = text.trim().replace(',', '.')
    if (normalised.isEmpty()) return null
    val value = normalised.toBigDecimalOrNull() ?: return null
    // For example "0,1234567" becomes 0.1234567 with scale 7 and is rejected, and "-1" fails the
    // sign check.
    return value.takeIf { it.signum() >= 0 && it.scale() <= 6 && it.precision() <= 12 }
}

/** A blank optional field is absent; a non-blank one must be a valid decimal. Null when the text is not a valid decimal. */
internal fun optional(text: String): Result<BigDecimal?>? = when {
    text.isBlank() -> Result.success(null)
    parseDecimal(text) != null -> Result.success(parseDecimal(text))
    else -> null
}
