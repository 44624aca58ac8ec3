package example.z4.prompts

import eu.z4.core.model.PlannedPrompt
import eu.z4.core.model.PromptEvent
import eu.z4.core.model.PromptPolicy
import eu.z4.core.model.PromptTarget

import example.z4.data.PromptConfig

/**
 * Everything the Prompts screen renders in one immutable value.
 */
data class PromptsUiState(
    /** True once a load has returned. */
    val loaded: Boolean = false,
    /**
     * The persisted config could not be read. [unreadableToken] and
     * [configRevision] come from the same load.
     */
    val unreadable: Boolean = false,
    val unreadableToken: String? = null,
    val configRevision: Long = -1L,
    /** Writes still in flight; [saving] is true while any remain. */
    val pendingWrites: Int = 0,
    /** The current schedule config. */
    val config: PromptConfig = PromptConfig(PromptPolicy(), emptyList()),
    val next: PlannedPrompt? = null,
    /** Whether notifications can be shown. */
    val canNotify: Boolean = false,
    val recent: List<PromptEvent> = emptyList(),
    /** The schedule being edited; null when there is none. */
    val draft: ScheduleDraft? = null,
    /** The store reported a failed save that has not been acknowledged yet. */
    val saveFailed: Boolean = false,
    /** The target currently being opened, if any. */
    val opening: PromptTarget? = null,
) {
    /** True while writes are pending. */
    val saving: Boolean get() = pendingWrites > 0
}
