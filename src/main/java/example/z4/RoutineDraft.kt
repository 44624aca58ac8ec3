package example.z4

/** An open routine being authored. */
data class RoutineDraft(
    val id: String,
    val baseRevision: Int,
    val title: String,
    val steps: List<DraftStep>,
    val picking: Boolean = false,
    val dirty: Boolean = false,
)
