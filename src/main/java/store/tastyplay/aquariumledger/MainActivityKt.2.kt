package store.tastyplay.aquariumledger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Projects a point into the box, with y inverted because screen y grows downward. A zero-width
 * range puts the point at the centre. Example: x 5 in 0..10 across left 0, right 100 gives 50.
 */
private fun aquaChartPoint(
    point: JSONObject,
    xMin: Long,
    xMax: Long,
    yMin: BigDecimal,
    yMax: BigDecimal,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float
): Offset = Offset(
    if (xMax == xMin) (left + right) / 2 else left + ((aquaX(point) - xMin).toDouble() / (xMax - xMin).toDouble() * (right - left)).toFloat(),
    if (yMax == yMin) (top + bottom) / 2 else bottom - ((BigDecimal(point.getString("value")).subtract(yMin).toDouble() / yMax.subtract(yMin).toDouble()) * (bottom - top)).toFloat()
)

@Composable
private fun AquaTankForm(tank: JSONObject?, onCancel: () -> Unit, onSave: (JSONObject) -> Unit) {
    val name = remember { mutableStateOf(tank?.getString("name") ?: "") }
    val litres = remember { mutableStateOf(tank?.getString("litres") ?: "") }
    val days = remember { mutableStateOf(tank?.getInt("intervalDays")?.toString() ?: "0") }
    val note = remember { mutableStateOf(tank?.getString("note") ?: "") }
    val error = remember { mutableStateOf("") }
    DeskForm(title = if (tank == null) "Новый аквариум" else "Аквариум", onCancel, {
        val liters = aquaNumber(litres.value, positive = true)
        val interval = days.value.toIntOrNull()
        // An interval of 0 is allowed and means no change plan. Blank names, non-positive volumes
        // and intervals above 3650 keep the form open with the error shown.
        if (name.value.isBlank() || liters == null || interval == null || interval < 0 || interval > 3650) {
            error.value = "Введите название, объём больше нуля и интервал 0–3650 дней."
            return@DeskForm
        }
        // Edits start from tank?.fresh(). All four fields are then overwritten with the trimmed
        // input.
        val updated = tank?.fresh() ?: newAquaTank(name.value, liters, interval, note.value)
        onSave(updated
            .put("name", name.value.trim())
            .put("litres", aquaPlain(liters))
            .put("intervalDays", interval)
            .put("note", note.value.trim()))
    }) {
        DeskField("Название", name.value, { name.value = it })
        DeskField("Объём, л", litres.value, { litres.value = it }, numberInput = true)
        DeskField("Подмена через дней; 0 — без плана", days.value, { days.value = it }, numberInput = true)
        DeskField("Примечание", note.value, { note.value = it }, lines = 2)
        if (error.value.isNotEmpty()) Text(error.value)
    }
}
