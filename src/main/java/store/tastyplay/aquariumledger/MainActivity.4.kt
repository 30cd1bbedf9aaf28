package store.tastyplay.aquariumledger

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun backupAndReportActions(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    book: DeskBook,
    context: Context,
    writer: Function2<*, *, *>,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    DeskNotice(
        "Бесплатно: аквариумы, замеры, графики, события и полная JSON-копия. " +
            "До 30 аквариумов, по 500 замеров и 500 событий на каждый; копия до 2 МБ."
    )
    DeskAction("Сохранить JSON-копию", !busy.value) {
        output(context, scope, busy, writer, status, "aquarium-copy.json", "application/json") {
            book.backup()
        }
    }
    // Restore is also blocked while the book is locked.
    DeskAction("Восстановить копию", !busy.value && !book.locked) {
        launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
    }
    DeskAction("Пример отчёта PDF · DEMO", !busy.value) {
        output(context, scope, busy, writer, status, "aquarium-report-DEMO.pdf", "application/pdf") {
            // Built only from built-in demo data, never from the user's records.
            aquaReportPdf(builtinAquaDemo(), "PH", 0, true)
        }
    }
    Text(
        "PDF-пример использует вымышленные данные. PDF и CSV своего аквариума — " +
            "функции PRO. Покупка открывается в панели PRO."
    )
    DeskNotice(
        "Интервал подмены показывает дату на экране. Фоновых уведомлений нет. " +
            "Контроллеры, облачная синхронизация и автоматические замеры не подключаются."
    )
    Text(
        "Записи остаются на устройстве. " +
            "Копия дневника и копия покупки PRO — разные файлы."
    )
}

private fun replaceTankRow(
    selectedTankKey: MutableState<String?>,
    book: DeskBook,
    tanks: List<JSONObject>,
    saveError: MutableState<String>,
    saveStatus: MutableState<String>,
    tank: JSONObject,
    row: JSONObject
) {
    // Throws if no list key is selected, so callers must only reach this while a list editor for
    // this tank is open.
    val key = selectedTankKey.value!!
    val updatedTank = fresh(tank).put(key, aquaReplace(objects(tank.getJSONArray(key)), row))
    if (saveTank(book, tanks, saveError, saveStatus, updatedTank)) {
        // The selection is cleared only after a successful save, so a failed save keeps the editor
        // open for another try.
        selectedTankKey.value = null
    }
}

// Removes either a whole tank or one entry of the given list inside the tank, matched by "id".
private fun removeTankRow(
    key: String,
    book: DeskBook,
    tanks: List<JSONObject>,
    tank: JSONObject?,
    row: JSONObject,
    saveError: MutableState<String>,
    saveStatus: MutableState<String>,
    pendingRemoval: MutableState<Pair<String, JSONObject>?>
) {
    // "tank" removes every tank whose id matches; any other key filters that list inside the tank,
    // dropping all entries with the matching id. Without a tank there is nothing to save, so the
    // result is false.
    val saved = if (key == "tank") {
        val next = book.copy().put(
            "tanks",
            JSONArray(tanks.filter { it.getString("id") != row.getString("id") })
        )
        book.save(next)
    } else if (tank != null) {
        val updatedTank = fresh(tank).put(
            key,
            JSONArray(objects(tank.getJSONArray(key)).filterNot { it.getString("id") == row.getString("id") })
        )
        saveTank(book, tanks, saveError, saveStatus, updatedTank)
    } else {
        false
    }
    // On a failed save the removal stays pending.
    if (saved) pendingRemoval.value = null
}
