package example.z4

/** A catalogue food being edited: the entered text fields, the revision it was based on, and its save state. */
data class FoodDraft(
    val id: String,
    val baseRevision: Int,
    val name: String = "",
    val kcal: String = "",
    val protein: String = "",
    val carbohydrate: String = "",
    val fat: String = "",
    val portionName: String = "",
    val portionGrams: String = "",
    val save: DraftSave = DraftSave.NONE,
    val error: String? = null,
    val pending: Pair<String, String>? = null,
)
