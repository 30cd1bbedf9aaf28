/*
 * Builds the bytes off the main thread, clears the busy flag, then either passes them to export as
 * a DeskOutput or sets a failure message.
 */
package store.tastyplay.aquariumledger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAquaAppOutputAction(
    produce: () -> ByteArray,
    busy: MutableState<Boolean>,
    export: (DeskOutput, Boolean) -> Unit,
    name: String,
    mime: String,
    message: MutableState<String>
) {
    // runCatching catches exceptions thrown by produce, so a failure comes back as a Result
    // instead of propagating.
    val result = withContext(Dispatchers.Default) { runCatching { produce() } }
    // Cleared before either branch runs, so the flag resets on both success and failure.
    busy.value = false
    result.onSuccess { export(DeskOutput(name, mime, it), false) }
    result.onFailure { message.value = "Не удалось сформировать файл. Записи сохранены на устройстве." }
}
