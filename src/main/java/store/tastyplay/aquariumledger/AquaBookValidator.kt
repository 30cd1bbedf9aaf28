/*
 * Wraps validateAquaBook as a function object that checks a book JSONObject and returns Unit.
 */
package store.tastyplay.aquariumledger

import org.json.JSONObject

private object AquaBookValidator : (JSONObject) -> Unit {
    override fun invoke(book: JSONObject) = validateAquaBook(book)
}
