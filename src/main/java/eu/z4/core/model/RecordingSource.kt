/*
 * validatePack accepts only OWNER_PACK recordings.
 */
package eu.z4.core.model

/** Where a recording came from. */
enum class RecordingSource {
    OWNER_PACK,
    DEVICE_IMPORT,
}
