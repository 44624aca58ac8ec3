/*
 * Adapts an item-based content-type function to index lookup, and an index outside the list
 * throws.
 */
package example.z4.history

class HistoryItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
