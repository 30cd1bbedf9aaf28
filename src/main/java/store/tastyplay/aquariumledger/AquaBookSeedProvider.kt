/*
 * Exposes aquaSeed as a no-argument function object that yields the seed JSONObject.
 */
package store.tastyplay.aquariumledger

import org.json.JSONObject

private object AquaBookSeedProvider : () -> JSONObject {
    override fun invoke(): JSONObject = aquaSeed()
}
