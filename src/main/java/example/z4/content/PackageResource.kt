/*
 * Describes one package resource by id, kind, path and sha256 value.
 */
package example.z4.content

data class PackageResource(
    val id: String,
    val kind: String,
    val path: String,
    val sha256: String
)
