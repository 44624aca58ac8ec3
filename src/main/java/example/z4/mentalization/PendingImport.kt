/*
 * Holds one import waiting to run: the source Uri plus its metadata.
 */
package example.z4.mentalization

import android.net.Uri

data class PendingImport(
    val uri: Uri,
    val title: String,
    val language: String,
    val category: String,
    val description: String = "",
)
