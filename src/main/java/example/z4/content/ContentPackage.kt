/*
 * Bundles a package's identity, resources and activity catalogue.
 */
package example.z4.content

import eu.z4.core.model.ActivityCatalogue

class ContentPackage(
    val packageId: String,
    val packageVersion: Int,
    val title: String,
    val resources: List<PackageResource>,
    val catalogue: ActivityCatalogue
) {
    /**
     * True if any activity lacks owner approval; false when there are no activities.
     */
    val hasDevelopmentContent: Boolean
        get() = catalogue.activities.any { !it.provenance.status.ownerApproved }

    fun resource(id: String): PackageResource? = resources.firstOrNull { it.id == id }
}
