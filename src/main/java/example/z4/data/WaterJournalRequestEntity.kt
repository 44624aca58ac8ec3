/*
 * Records a request token, its fingerprint, and whether it was applied.
 */
package example.z4.data

data class WaterJournalRequestEntity(val token: String, val fingerprint: String, val applied: Boolean)
