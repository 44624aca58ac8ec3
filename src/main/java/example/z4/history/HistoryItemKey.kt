/*
 * Adapts an item-based key function to index lookup, reading the item from the list.
 */
package example.z4.history

class HistoryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
