/*
 * Keeps previous's order and breaks its ties by the "time" string, newest first; a missing time
 * sorts after present ones.
 */
package store.tastyplay.aquariumledger

import org.json.JSONObject

private class ThenByTimeDescending<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val order = previous.compare(a, b)
        if (order != 0) return order
        return compareValues(
            (b as JSONObject).optString("time"),
            (a as JSONObject).optString("time")
        )
    }
}
