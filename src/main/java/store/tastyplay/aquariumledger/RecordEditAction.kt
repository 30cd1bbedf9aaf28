/*
 * Click handler that, when invoked, marks the given row as the record under edit and opens the
 * record form with the current kind value.
 */
package store.tastyplay.aquariumledger

import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class RecordEditAction(
    private val row: JSONObject,
    private val editRecord: MutableState<JSONObject?>,
    private val kind: MutableState<String>,
    private val recordForm: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editRecord.value = row
        recordForm.value = kind.value
    }
}
