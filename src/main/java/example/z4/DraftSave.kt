/*
 * Save states for a draft: idle, in progress, or a failure reason.
 */
package example.z4

enum class DraftSave { NONE, SAVING, FAILED, CONFLICT, INVALID }
