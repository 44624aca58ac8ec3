/*
 * Supplies the ViewModel provider with a PromptsViewModel built from the given application and
 * store.
 */
package example.z4.prompts

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import example.z4.data.PromptStore

/**
 * Creates [PromptsViewModel] with its application and [PromptStore];
 * the default factory cannot construct this class.
 */
class PromptsViewModelFactory(
    private val app: Application,
    private val store: PromptStore,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, because every request returns a PromptsViewModel whatever modelClass
     * is.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PromptsViewModel(app, store) as T
}
