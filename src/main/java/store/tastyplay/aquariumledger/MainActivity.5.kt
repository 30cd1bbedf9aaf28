package store.tastyplay.aquariumledger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.math.BigDecimal

import kotlin.Pair

import org.json.JSONObject

@Composable
private fun AquaMenu(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // Shows the display text of the option whose key matches, falling back to the raw
            // value when none does.
            androidx.compose.material3.Text(label + ": " + (options.firstOrNull { it.first == value }?.second ?: value))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { androidx.compose.material3.Text(option.second) }, onClick = {
                    onSelect(option.first)
                    expanded = false
                })
            }
        }
    }
}

@Composable
private fun AquaChart(points: List<JSONObject>) {
    val values = points.map { BigDecimal(it.getString("value")) }
    // Throws on an empty list, so callers must pass at least one point. Each point also needs a
    // "value" string that parses as BigDecimal, or the mapping above throws.
    val min = values.minOrNull()!!
    val max = values.maxOrNull()!!
    val start = aquaX(points.first())
    val end = aquaX(points.last())
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(165.dp)
            .padding(8.dp)
    ) {
        // Insets keep the axes and dots clear of the canvas edges.
        val left = 4.dp.toPx()
        val right = size.width - left
        val top = 8.dp.toPx()
        val bottom = size.height - top
        drawLine(Color(0xFFB6CDD0), Offset(left, bottom), Offset(right, bottom), strokeWidth = 1.dp.toPx())
        drawLine(Color(0xFFB6CDD0), Offset(left, top), Offset(left, bottom), strokeWidth = 1.dp.toPx())
        // Only consecutive pairs are joined, so a single point draws no line and shows just its
        // dot.
        points.zipWithNext().forEach { (a, b) ->
            drawLine(Color(0xFF197C91), aquaChartPoint(end, start, left, right, min, max, top, bottom, a), aquaChartPoint(end, start, left, right, min, max, top, bottom, b), strokeWidth = 2.dp.toPx())
        }
        points.forEach { point ->
            drawCircle(Color(0xFF197C91), 3.dp.toPx(), aquaChartPoint(end, start, left, right, min, max, top, bottom, point))
        }
    }
}
