/*
 * Returns key of the item at index in items; an out-of-range index throws.
 */
package store.tastyplay.aquariumledger

private class ListKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
