/*
 * Holds a food or recipe definition and derives its kind and name from whichever is set.
 */
package example.z4.data

import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.FoodItem
import eu.z4.core.model.Recipe

/** One catalogue item, with the bookkeeping that lives beside the definition. */
data class CatalogueEntry(
    val id: String,
    val revision: Int,
    val favourite: Boolean,
    val lastUsedAtMs: Long?,
    val food: FoodItem? = null,
    val recipe: Recipe? = null
) {
    val kind: CatalogueKind get() = if (food != null) CatalogueKind.FOOD else CatalogueKind.RECIPE
    /**
     * Needs a recipe when food is null; if both are null, this throws.
     */
    val name: String get() = food?.name ?: recipe!!.title
}
