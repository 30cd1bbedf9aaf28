package store.tastyplay.aquariumledger

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun LazyItemScope.AquaHeaderItem(
    aquarium: JSONObject?,
    aquariums: List<JSONObject>,
    book: DeskBook,
    menuState: MutableState<String>,
    kindState: MutableState<String>,
    draftState: MutableState<JSONObject?>,
    pendingState: MutableState<String?>
) {
    // With no aquarium, only this prompt is shown.
    Text(aquarium?.getString("name") ?: "Сначала создайте аквариум", fontSize = 20.sp)
    if (aquarium != null) {
        val selectedAquariumId = aquarium.getString("id")
        val aquariumOptions = aquariums.map { it.getString("id") to it.getString("name") }
        AquaMenu("Аквариум", selectedAquariumId, aquariumOptions) { setMenuChoice(menuState, it) }
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = { setCurrentKind(kindState, "readings") }, modifier = Modifier.weight(1f)) {
                Text("Замеры")
            }
            TextButton(onClick = { setCurrentKind(kindState, "events") }, modifier = Modifier.weight(1f)) {
                Text("События")
            }
        }
        val addTitle = if (currentKind(kindState) == "readings") "Добавить замер" else "Добавить событие"
        // Adding is allowed only while the book is unlocked and the current kind's list has fewer
        // than 500 entries. The current kind names the JSON array that is read, "readings" or
        // "events".
        val canAdd = !book.locked && aquarium.getJSONArray(currentKind(kindState)).length() < 500
        DeskAction(addTitle, canAdd) {
            // The draft is cleared before the pending kind is set, so the form opens without a
            // leftover entry.
            setDraft(draftState, null)
            setPendingKind(pendingState, currentKind(kindState))
        }
    }
}

private fun selectMenuIndex(index: Int, selectedState: MutableIntState) {
    setSelectedIndex(selectedState, index)
}

@Composable
private fun RowScope.MenuLabel(index: Int, label: String, selectedState: MutableIntState) {
    // A bullet marks the selected option.
    Text(if (selectedIndex(selectedState) == index) "• $label" else label)
}

@Composable
private fun LazyItemScope.AquaExportItems(
    aquarium: JSONObject,
    scope: CoroutineScope,
    launch: (String, String) -> Unit,
    context: Context,
    exportingState: MutableState<Boolean>,
    reportState: MutableState<String>,
    historyState: MutableIntState,
    reportState2: MutableState<String>
) {
    // Both export buttons share one exporting flag, so neither can start while any export is
    // running.
    DeskAction("Отчёт аквариума PDF · PRO", !exporting(exportingState)) {
        // The aquarium, entry kind and period are read at tap time and handed to the generator,
        // which may run later.
        val snapshot = aquarium.fresh()
        val entries = reportKind(reportState)
        val period = selectedIndex(historyState)
        context.aquaOutput(scope, exportingState, launch, reportState2, "aquarium-report.pdf", "application/pdf", true) {
            aquaReportPdf(snapshot, entries, period)
        }
    }
    DeskAction("История замеров CSV · PRO", !exporting(exportingState)) {
        val snapshot = aquarium.fresh()
        val period = selectedIndex(historyState)
        context.aquaOutput(scope, exportingState, launch, reportState2, "aquarium-history.csv", "text/csv", true) {
            aquaCsv(snapshot, period)
        }
    }
}
