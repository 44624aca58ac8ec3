/*
 * Adapts the view model's water undo into a plain function value.
 */
package example.z4

/** Calls [FoodViewModel.undoWater] on the given receiver. */
internal class UndoWaterReference(private val receiver: FoodViewModel) : () -> Unit {
    override fun invoke() = receiver.undoWater()
}
