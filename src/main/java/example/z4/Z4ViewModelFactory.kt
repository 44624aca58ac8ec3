/*
 * Supplies Z4ViewModel instances to ViewModelProvider, handing over the plans and both stores it
 * holds from construction.
 */
package example.z4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.z4.core.model.SessionPlan

import example.z4.data.PracticeStore
import example.z4.data.SavedMoveStore

/** Creates the view-model from the given plans and stores. */
private class Z4ViewModelFactory(
    private val plans: List<SessionPlan>,
    private val store: PracticeStore,
    private val presets: SavedMoveStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless Z4ViewModel is assignable to the requested class,
        // which keeps the unchecked cast valid.
        require(modelClass.isAssignableFrom(Z4ViewModel::class.java))
        return Z4ViewModel(plans, store, presets) as T
    }
}
