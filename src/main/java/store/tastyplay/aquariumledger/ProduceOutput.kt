/*
 * Runs produce and returns its bytes, or anything it throws, as a Result.
 */
package store.tastyplay.aquariumledger

internal inline fun produceOutput(produce: () -> ByteArray): Result<ByteArray> = runCatching(produce)
