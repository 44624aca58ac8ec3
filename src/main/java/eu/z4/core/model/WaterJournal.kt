/*
 * Parses nonnegative decimal seconds into exact whole milliseconds; for example, "1.5" gives 1500.
 */
package eu.z4.core.model

import java.math.BigDecimal

/** Exact decimal seconds; never passes through a double. */
fun parseExposureSeconds(input: String): Long {
    val value = input.trim()
    require(Regex("[0-9]{1,16}(\\.[0-9]{1,3})?").matches(value)) {
        "Enter nonnegative seconds with at most three decimal places"
    }
    // Throws ArithmeticException when the result exceeds Long.
    return BigDecimal(value).movePointRight(3).longValueExact()
}
