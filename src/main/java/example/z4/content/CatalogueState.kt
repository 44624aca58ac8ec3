/*
 * Models catalogue loading as one of three states: in progress, ready with a content package, or
 * failed with a reason.
 */
package example.z4.content

import java.io.File

sealed interface CatalogueState {
    data object Loading : CatalogueState
    data class Ready(
        val content: ContentPackage,
        val imported: Boolean,
        val notice: String? = null,
        val directory: File? = null,
        val digest: String? = null
    ) : CatalogueState
    data class Failed(val reason: String) : CatalogueState
}
