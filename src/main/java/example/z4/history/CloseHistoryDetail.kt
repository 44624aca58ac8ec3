/*
 * A callback object that, when invoked, asks the view model to close the history detail.
 */
package example.z4.history

import example.z4.Z4ViewModel

internal class CloseHistoryDetail(private val viewModel: Z4ViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeHistoryDetail()
    }
}
