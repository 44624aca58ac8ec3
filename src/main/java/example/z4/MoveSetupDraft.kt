/*
 * Keeps a move setup's repetitions, sets and rest as unparsed text, starting from defaults.
 */
package example.z4

import eu.z4.core.model.MoveConfiguration

internal data class MoveSetupDraft(
    val repetitions: String = "5",
    val sets: String = "1",
    val restSeconds: String = "10",
) {
    /**
     * Parsed afresh on every read, so it always follows the current text.
     */
    val configuration: MoveConfiguration?
        get() = MoveConfiguration.parse(
            repetitions = repetitions,
            sets = sets,
            restSeconds = restSeconds,
        )
}
