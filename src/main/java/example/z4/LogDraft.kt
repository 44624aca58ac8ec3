package example.z4

import eu.z4.core.model.CatalogueKind

/** A draft of a logged entry for a meal, possibly correcting an existing one. */
data class LogDraft(
    val mealId: String,
    val kind: CatalogueKind,
    val id: String,
    val revision: Int,
    val name: String,
    val amount: String,
    val portion: String? = null,
    val eatenAtMs: Long? = null,
    val correcting: Boolean = false,
    val zoneId: String? = null,
)
