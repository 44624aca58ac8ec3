/*
 * Bundles the view model, a UI state value, and practice and navigation callbacks.
 */
package example.z4

internal class ModuleActions(
    val model: Z4ViewModel,
    val state: Z4UiState,
    val openPractice: (String) -> Unit,
    val navigate: (Route) -> Unit,
)
