/*
 * Pairs a water addition id with a fingerprint string.
 */
package example.z4.data

data class WaterAdditionEntity(val id: String, val fingerprint: String)
