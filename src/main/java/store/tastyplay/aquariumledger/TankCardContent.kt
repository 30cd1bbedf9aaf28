/*
 * Renders one tank's summary card: its name, volume, counts of readings and events, and the text
 * from aquaNextWater, plus buttons that write only into state the caller owns. The private class
 * holds the parameters, and the public composable extension just builds it and calls Content. The
 * navigation buttons set the selected tank id and the tab. The edit and delete buttons are
 * disabled while the book is locked.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import org.json.JSONObject

private class TankCardContent(
    private val tank: JSONObject,
    private val selected: MutableState<String?>,
    private val tab: MutableIntState,
    private val book: DeskBook,
    private val editTank: MutableState<JSONObject?>,
    private val tankForm: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp)) {
            Text(tank.getString("name"), fontSize = 19.sp)
            // Litres is stored as a string and parsed with BigDecimal, so a non-numeric value
            // throws NumberFormatException. A missing key makes getString throw JSONException.
            Text("${aquaDisplay(BigDecimal(tank.getString("litres")))} л · замеров ${tank.readings().size} · событий ${tank.events().size}")
            Text(aquaNextWater(tank), fontSize = 13.sp)
            Row {
                // The id is set before the tab so the records tab opens already pointing at this
                // tank; tab 1 is the records, tab 2 the chart.
                TextButton(onClick = { selected.value = tank.getString("id"); tab.value = 1 }) { Text("Записи") }
                TextButton(onClick = { selected.value = tank.getString("id"); tab.value = 2 }) { Text("График") }
            }
            Row {
                // The tank is stored before the form flag is raised, so the form opens already
                // holding the tank it edits.
                TextButton(onClick = { editTank.value = tank; tankForm.value = true }, enabled = !book.locked) { Text("Изменить") }
                // The pair records both what kind of item to delete and which object it is.
                TextButton(onClick = { removal.value = "tank" to tank }, enabled = !book.locked) { Text("Удалить") }
            }
        }
    }
}

@Composable
internal fun ColumnScope.tankCardContent(
    tank: JSONObject,
    selected: MutableState<String?>,
    tab: MutableIntState,
    book: DeskBook,
    editTank: MutableState<JSONObject?>,
    tankForm: MutableState<Boolean>,
    removal: MutableState<Pair<String, JSONObject>?>
) = with(TankCardContent(tank, selected, tab, book, editTank, tankForm, removal)) { Content() }
