package store.tastyplay.aquariumledger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** A MutableState that reads and writes a state held elsewhere, such as a delegated local var. */
internal fun <T> stateView(read: () -> T, write: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = read()
        set(next) = write(next)

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = write
}

internal fun intStateView(read: () -> Int, write: (Int) -> Unit): MutableIntState = object : MutableIntState {
    override var intValue: Int
        get() = read()
        set(next) = write(next)

    override fun component1(): Int = intValue

    override fun component2(): (Int) -> Unit = write
}
