/*
 * Orders JSON objects by their "date" string, newest first, by comparing b's date to a's; a
 * missing date throws.
 */
package store.tastyplay.aquariumledger

import org.json.JSONObject

private class DateDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as JSONObject).getString("date"),
            (a as JSONObject).getString("date")
        )
}
