package store.tastyplay.aquariumledger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

// Form for a water reading ("readings") or a care event; an existing record pre-fills the fields.
@Composable
private fun AquaRecordForm(table: String, record: JSONObject?, onBack: () -> Unit, onSave: (JSONObject) -> Unit) {
    val metric = remember { mutableStateOf(record?.optString("metric", "PH") ?: "PH") }
    val kind = remember { mutableStateOf(record?.optString("kind", "WATER") ?: "WATER") }
    // getString throws if an existing record has no "date"; the same holds for "note" below.
    val date = remember { mutableStateOf(record?.getString("date") ?: LocalDate.now().toString()) }
    // An empty stored time counts as missing. The default is cut to minutes, so 14:05:37 becomes
    // "14:05".
    val time = remember {
        mutableStateOf(
            record?.optString("time", "")?.takeIf { it.isNotEmpty() }
                ?: LocalTime.now().withSecond(0).withNano(0).toString()
        )
    }
    val value = remember {
        // Readings keep their number under "value", care events under "litres".
        mutableStateOf(record?.optString(if (table == "readings") "value" else "litres", "") ?: "")
    }
    val note = remember { mutableStateOf(record?.getString("note") ?: "") }
    val error = remember { mutableStateOf("") }
    val title = if (table == "readings") "Замер воды" else "Событие ухода"
    // The key omits the field states; they are the same objects on every recomposition, so the
    // saved lambda still reads the current field values when it runs.
    val save = remember(table, record, onSave) {
        { aquaRecordFormSave(table, record, onSave, value, metric, kind, date, time, error, note) }
    }
    DeskForm(title, onBack, save) {
        if (table == "readings") {
            AquaMenu(
                "Параметр",
                readMetric(metric),
                aquaMetrics.map { it.code to "${it.title} · ${it.unit}" },
                { setMetric(metric, it) }
            )
        } else {
            AquaMenu(
                "Событие",
                readKind(kind),
                aquaEvents.map { (code, name) -> code to name },
                {
                    setKind(kind, it)
                    // Changing the event clears the amount, so litres typed for one kind do not
                    // carry over to another.
                    setValue(value, "")
                }
            )
        }
        DeskField("Дата ГГГГ-ММ-ДД", readDate(date), { setDate(date, it) })
        if (table == "readings") {
            // Only readings carry a time.
            DeskField("Время ЧЧ:ММ", readTime(time), { setTime(time, it) })
        }
        // Amount of changed water is only asked for water changes.
        if (table == "readings" || readKind(kind) == "WATER") {
            val label = if (table == "readings") {
                "Значение, " + aquaMetric(readMetric(metric)).unit
            } else {
                "Подменено воды, л"
            }
            DeskField(label, readValue(value), { setValue(value, it) }, true)
        }
        DeskField("Примечание", readNote(note), { setNote(note, it) }, minLines = 2)
        if (readError(error).isNotEmpty()) {
            Text(readError(error))
        }
    }
}

private fun readMetric(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readKind(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readDate(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readTime(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readValue(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readNote(mutableState: MutableState<String>): String {
    return mutableState.value
}

private fun readError(mutableState: MutableState<String>): String {
    return mutableState.value
}
