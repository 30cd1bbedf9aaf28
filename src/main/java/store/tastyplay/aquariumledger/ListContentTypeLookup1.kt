/*
 * Turns an index into contentType(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package store.tastyplay.aquariumledger

private class ListContentTypeLookup1(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
