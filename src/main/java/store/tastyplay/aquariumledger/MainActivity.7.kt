package store.tastyplay.aquariumledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Validates the form fields and hands onSubmit either a reading (kind "readings") or an event. On
 * invalid input it sets errorState and returns without calling onSubmit.
 */
private fun aquaRecordFormSave(
    kind: String,
    existing: JSONObject?,
    onSubmit: (JSONObject) -> Unit,
    numberState: MutableState<String>,
    tankState: MutableState<String>,
    typeState: MutableState<String>,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    errorState: MutableState<String>,
    noteState: MutableState<String>,
) {
    val readings = kind == "readings"
    val value = when {
        // Readings parse the number together with the tank state, so the same text can be accepted
        // or rejected depending on the selected tank.
        readings -> aquaNumber(aquaRecordFormLambda13(numberState), aquaRecordFormLambda1(tankState))
        // WATER events accept zero as a valid amount. Other event types carry no number, so value
        // stays null for them.
        aquaRecordFormLambda4(typeState) == "WATER" -> aquaNumber(aquaRecordFormLambda13(numberState), allowZero = true)
        else -> null
    }
    // A date is always required; readings also need a time, and readings or water events need a number.
    if (aquaDate(aquaRecordFormLambda7(dateState)) == null || (readings && aquaTime(aquaRecordFormLambda10(timeState)) == null) || ((readings || aquaRecordFormLambda4(typeState) == "WATER") && value == null)) {
        aquaRecordFormLambda20(
            errorState,
            "Проверьте дату, время и числовое значение. Для pH допустимо 0–14; запятая или точка в числе.",
        )
        // Returning here keeps an invalid record from ever reaching onSubmit. The error text stays
        // set until something else overwrites it.
        return
    }
    // The value!! cannot fail, because the check above already rejects readings whose value is
    // null. Date and time go in as the raw strings that passed validation.
    val record = if (readings) newAquaReading(aquaRecordFormLambda1(tankState), aquaRecordFormLambda7(dateState), aquaRecordFormLambda10(timeState), value!!, aquaRecordFormLambda16(noteState)) else newAquaEvent(aquaRecordFormLambda4(typeState), aquaRecordFormLambda7(dateState), value, aquaRecordFormLambda16(noteState))
    // Copying the edited record's id lets onSubmit treat this as a replacement rather than a new
    // entry. getString throws a JSONException if existing has no "id".
    if (existing != null) record.put("id", existing.getString("id"))
    onSubmit(record)
}

// Setters for the screens' remembered state holders.
private fun aquaAppLambda13(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun aquaAppLambda4(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun aquaAppLambda10(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaAppLambda16(state: MutableState<String>, value: String) {
    state.value = value
}

fun aquaAppLambda7(state: MutableState<String>, value: String) {
    state.value = value
}

fun aquaAppLambda22(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun aquaAppLambda25(state: MutableState<String>, value: String) {
    state.value = value
}

fun aquaAppLambda28(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun aquaAppLambda31(state: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) {
    state.value = value
}

fun aquaAppLambda34(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun aquaAppLambda40(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaTankFormLambda2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaTankFormLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaTankFormLambda8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaTankFormLambda11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaTankFormLambda14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun aquaRecordFormLambda20(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun aquaChartLambda2(tankId: List<JSONObject>) {
    AquaChart(tankId)
}

@Composable
private fun aquaMenuLambda4(cat: String, tankId: String, items: List<Pair<String, String>>, name: (String) -> Unit) {
    AquaMenu(cat, tankId, items, name)
}

@Composable
private fun aquaRecordFormLambda23(kind: String, tankId: JSONObject?, type: () -> Unit, date: (JSONObject) -> Unit) {
    AquaRecordForm(kind, tankId, type, date)
}

@Composable
private fun aquaTankFormLambda17(type: JSONObject?, date: () -> Unit, time: (JSONObject) -> Unit) {
    AquaTankForm(type, date, time)
}
