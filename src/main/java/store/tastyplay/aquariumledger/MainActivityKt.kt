package store.tastyplay.aquariumledger

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Content of the main lazy list; the selected tab decides which section is shown:
// 0 = tanks, 1 = events, 2 = chart, 3 = storage.
private fun aquaAppLambda46_1_0(
    tanks: List<JSONObject>,
    tank: JSONObject?,
    tab: MutableIntState,
    book: DeskBook,
    draftName: MutableState<String?>,
    showNewTankDialog: MutableState<Boolean>,
    selectedTankId: MutableState<String>,
    noticeText: MutableState<String?>,
    deleteTarget: MutableState<JSONObject?>,
    seriesKey: MutableState<String>,
    eventDate: MutableState<String>,
    eventValue: MutableState<String>,
    metricCode: MutableState<String>,
    periodDays: MutableIntState,
    scope: CoroutineScope,
    function: (CoroutineScope, Context) -> Unit,
    context: Context,
    pendingExport: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<*, *>,
    lazyColumn: LazyListScope,
) {
    if (aquaAppLambda3(tab) == 0) {
        lazyColumn.item {
            DeskNotice("Записывайте свои замеры и события. Приложение не измеряет воду и не задаёт безопасные нормы, лечение или дозировки.")
            // New tanks are blocked while the book is locked or once it holds 30 tanks.
            val canAdd = !book.locked && tanks.size < 30
            val onNewTank = remember {
                {
                    aquaAppLambda22(draftName, null)
                    aquaAppLambda19(showNewTankDialog, true)
                }
            }
            DeskAction("Новый аквариум", canAdd, onNewTank)
            // Keyed on book and tanks, so the click always saves against the current list instead
            // of a stale one.
            val onAddDemo = remember(book, tanks) {
                {
                    // The notice appears only when the save reports success.
                    if (aquaAppSaveTank(book, tanks, selectedTankId, noticeText, builtinAquaDemo())) {
                        aquaAppLambda40(noticeText, "Добавлен вымышленный пример DEMO.")
                    }
                }
            }
            // The demo can be added only once and only while there is room for another tank.
            val canAddDemo = !book.locked && tanks.size < 30 &&
                tanks.none { it.getString("name").startsWith("DEMO ·") }
            OutlinedButton(
                onClick = onAddDemo,
                modifier = Modifier.fillMaxWidth(),
                enabled = canAddDemo,
            ) {
                Text("Добавить пример DEMO")
            }
        }
        // Tank ids serve as lazy-list keys, so each tank's item state follows it when the list
        // changes. Compose rejects duplicate keys, so ids must be unique.
        lazyColumn.items(tanks, key = { it.getString("id") }) { tankItem ->
            AquaTankCard(tankItem, selectedTankId, tab, book, draftName, showNewTankDialog, deleteTarget)
        }
        if (tanks.isEmpty()) {
            lazyColumn.item {
                DeskNotice("Аквариумов пока нет.")
            }
        }
    }
    if (aquaAppLambda3(tab) == 1) {
        lazyColumn.item {
            aquaAppLambda46_1_0_3(tank, tanks, book, selectedTankId, seriesKey, eventDate, eventValue)
        }
        // Dates are compared as plain strings, so newest-first order holds only for fixed-width,
        // year-first dates. Equal dates fall back to id descending, which keeps the order stable.
        // With no tank the list is empty; a tank without this series key makes getJSONArray throw.
        val events = (tank?.getJSONArray(aquaAppLambda15(seriesKey))?.let { objects(it) } ?: emptyList())
            .sortedWith(
                compareByDescending<JSONObject> { it.getString("date") }
                    .thenByDescending { it.getString("id") },
            )
        // Event ids are keys in the same way and must be unique within the series.
        lazyColumn.items(events, key = { it.getString("id") }) { event ->
            AquaEventCard(event, seriesKey, book, eventDate, eventValue, deleteTarget)
        }
        // The empty-events notice needs a selected tank. Without one, this tab shows only the
        // header item.
        if (tank != null && events.isEmpty()) {
            lazyColumn.item {
                DeskNotice("Записей пока нет.")
            }
        }
    }
    if (aquaAppLambda3(tab) == 2) {
        lazyColumn.item {
            // With no tank, only this heading is shown and the chart section stays empty.
            Text(tank?.getString("name") ?: "Нет выбранного аквариума", fontSize = 20.sp)
            if (tank != null) {
                val onTankSelected = remember { { id: String -> aquaAppLambda7(selectedTankId, id) } }
                AquaMenu(
                    "Аквариум",
                    tank.getString("id"),
                    tanks.map { it.getString("id") to it.getString("name") },
                    onTankSelected,
                )
                val onMetricSelected = remember { { code: String -> aquaAppLambda10(metricCode, code) } }
                AquaMenu(
                    "Параметр",
                    aquaAppLambda9(metricCode),
                    aquaMetrics.map { it.code to "${it.title} · ${it.unit}" },
                    onMetricSelected,
                )
                Row {
                    // A period of 0 days shows the whole history.
                    for ((days, label) in listOf(0 to "Всё", 30 to "30 дней", 90 to "90 дней")) {
                        TextButton(
                            onClick = remember(days) { { aquaAppLambda46_1_0_8_4_0_0_0(days, periodDays) } },
                            modifier = Modifier.weight(1.0f),
                        ) {
                            aquaAppLambda46_1_0_8_4_0_1(days, label, periodDays)
                        }
                    }
                }
            }
        }
        if (tank != null) {
            val series = aquaSeries(tank, aquaAppLambda9(metricCode), aquaAppLambda12(periodDays))
            val metric = aquaMetric(aquaAppLambda9(metricCode))
            lazyColumn.item {
                if (series.isEmpty()) {
                    DeskNotice("Нет замеров этого параметра в выбранном периоде. Нулевые значения не подставляются.")
                } else {
                    AquaChart(series)
                    Text(
                        series.first().getString("date") + " — " + series.last().getString("date"),
                        fontSize = 12.sp,
                    )
                    // Stored values are parsed as BigDecimal, so a non-numeric value string throws
                    // here rather than being skipped.
                    val values = series.map { BigDecimal(it.getString("value")) }
                    val size = series.size
                    // The !! on min and max cannot fail, because this branch runs only when series
                    // has at least one entry.
                    val min = aquaDisplay(values.minOrNull()!!)
                    val max = aquaDisplay(values.maxOrNull()!!)
                    val mean = aquaMean(series)!!
                    DeskNotice(
                        "Замеров " + size + ". Мин. " + min + " · макс. " + max + " · среднее " +
                            aquaDisplay(mean) + " " + metric.unit,
                    )
                }
                Text(
                    "Линия соединяет введённые точки. Оценка безопасности воды не выполняется.",
                    fontSize = 12.sp,
                )
            }
            lazyColumn.item {
                aquaAppLambda46_1_0_10(tank, scope, function, context, pendingExport, metricCode, periodDays, noticeText)
            }
        }
    }
    if (aquaAppLambda3(tab) == 3) {
        lazyColumn.item {
            aquaAppLambda46_1_0_11(scope, function, context, book, launcher, pendingExport, noticeText)
        }
    }
}
