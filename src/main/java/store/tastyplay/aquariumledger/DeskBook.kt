package store.tastyplay.aquariumledger

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

/**
 * The app's own storage: one JSON document in the app's private files. Without a file the book
 * starts from seed(). A stored document that cannot be read, or that afterChange refuses, locks the
 * book with error saying why, and the file is never overwritten.
 */
class DeskBook(
    context: Context,
    seed: () -> JSONObject,
    private val afterChange: (JSONObject) -> Unit,
) {
    private val file = AtomicFile(File(context.filesDir, "desk-book.json"))

    var document by mutableStateOf(seed())
        private set
    var error by mutableStateOf("")
        private set
    var locked by mutableStateOf(false)
        private set

    init {
        if (file.baseFile.exists()) {
            runCatching { JSONObject(file.readFully().toString(Charsets.UTF_8)).also(afterChange) }
                .onSuccess { document = it }
                .onFailure {
                    locked = true
                    error = "Дневник не прочитан (${it.message}). Файл оставлен как есть, правка отключена."
                }
        }
    }

    fun copy(): JSONObject = document.fresh()

    // Refused while locked or when afterChange throws; the file is replaced whole, and only then
    // does the screen see the new document.
    fun save(next: JSONObject): Boolean {
        if (locked) return false
        return runCatching {
            afterChange(next)
            val text = next.toString()
            val stream = file.startWrite()
            try {
                stream.write(text.toByteArray())
                file.finishWrite(stream)
            } catch (error: Throwable) {
                file.failWrite(stream)
                throw error
            }
            document = JSONObject(text)
            error = ""
        }.onFailure { error = it.message ?: "Не удалось сохранить дневник" }.isSuccess
    }

    fun backup(): ByteArray = document.toString(2).toByteArray()
}
