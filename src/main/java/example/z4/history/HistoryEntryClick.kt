/*
 * As a () -> Unit click callback, passes an Available entry's displayKey to showHistoryDetail;
 * other entry kinds fail the cast.
 */
package example.z4.history

import example.z4.Z4ViewModel
import example.z4.data.PracticeHistoryEntry

internal class HistoryEntryClick(
    private val model: Z4ViewModel,
    private val entry: PracticeHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        model.showHistoryDetail((entry as PracticeHistoryEntry.Available).displayKey)
    }
}
