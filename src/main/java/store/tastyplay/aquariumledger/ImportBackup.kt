/*
 * Reads the backup chosen by uri as UTF-8 text and parses it as JSON, accepting it only when its
 * "data" object holds both a "tanks" and a "records" array. On success the parsed root goes into
 * restoring for a later step to apply. On any failure a fixed message goes into message instead.
 * busy is cleared in both cases.
 */
package store.tastyplay.aquariumledger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun importBackup(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    restoring: MutableState<JSONObject?>,
    message: MutableState<String?>
) {
    // Reading and parsing happen off the main thread; any failure ends up in the Result.
    val parsed = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream becomes an empty string, which JSONObject rejects, so it fails like a
            // bad file.
            val text = context.contentResolver.openInputStream(uri)?.use {
                it.readBytes().toString(Charsets.UTF_8)
            }.orEmpty()
            JSONObject(text).also { root ->
                val payload = root.getJSONObject("data")
                // check throws when either array is missing, and runCatching records that as a
                // failure.
                check(payload.optJSONArray("tanks") != null && payload.optJSONArray("records") != null)
            }
        }
    }
    busy.value = false
    parsed.onSuccess { restoring.value = it }
    parsed.onFailure { message.value = "Копия не подходит. Текущие аквариумы сохранены." }
}
