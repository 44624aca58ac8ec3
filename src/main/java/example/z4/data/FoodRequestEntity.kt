/*
 * Pairs a request id with its fingerprint as one stored record.
 */
package example.z4.data

data class FoodRequestEntity(
    val requestId: String,
    val fingerprint: String,
)
