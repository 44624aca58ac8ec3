/*
 * Hands the fingerprint to the store, then updates four view-model recovery fields without
 * publishing them.
 */
package example.z4

import example.z4.data.SavedMoveStore

/** Preserves an unreadable pending move and marks recovery as done. */
internal class PreservePendingMove(
    private val fingerprint: String,
    private val model: Z4ViewModel,
) {
    suspend operator fun invoke(store: SavedMoveStore) {
        store.preserveUnreadablePendingMove(fingerprint)
        // These assignments run only if the store call returns, so a throw leaves all four fields
        // unchanged.
        model.unreadablePendingFingerprint = null
        model.savedMoveRecoveryError = false
        model.savedMoveRecoveryReady = true
        model.pendingMovePreserved = true
    }
}
