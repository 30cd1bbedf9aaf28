/*
 * Reads the whole document behind a content URI into memory, decodes it as UTF-8 JSON and runs
 * validateAquaBook on it. Any exception along the way becomes a failed Result.
 */
package store.tastyplay.aquariumledger

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** Считывает файл журнала из хранилища целиком — до 2 000 000 байт. */
internal fun parseAquaBook(context: Context, uri: Uri): Result<JSONObject> = runCatching {
    val bytes = context.contentResolver.openInputStream(uri).use { input ->
        checkNotNull(input) { "Файл недоступен" }
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            // The size check runs before each write. A file of exactly 2,000,000 bytes passes, and
            // one byte more throws IllegalArgumentException, which runCatching captures.
            require(buffer.size() + count <= 2_000_000)
            buffer.write(chunk, 0, count)
        }
        buffer.toByteArray()
    }
    JSONObject(bytes.toString(Charsets.UTF_8)).also(::validateAquaBook)
}
