package example.z4

import eu.z4.core.model.RecipeKind

/**
 * A recipe under construction.
 */
data class RecipeDraft(
    val id: String,
    val baseRevision: Int,
    val kind: RecipeKind = RecipeKind.MEAL,
    val title: String = "",
    val lines: List<LineDraft> = emptyList(),
    val servings: String = "1",
    val steps: String = "",
    val picking: Boolean = false,
    val save: DraftSave = DraftSave.NONE,
    val error: String? = null,
    val pending: Pair<String, String>? = null,
)
