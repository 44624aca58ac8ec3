/*
 * Pairs a write's request id with its fingerprint string.
 */
package eu.z4.core.model

data class WriteReceipt(val requestId: String, val fingerprint: String)
