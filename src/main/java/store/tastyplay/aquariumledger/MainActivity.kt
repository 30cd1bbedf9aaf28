package store.tastyplay.aquariumledger

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Main screen: keeps the screen state, finds the selected tank and draws the layout with
// the tank form, the record form and the delete and restore dialogs.
@Composable
private fun AquaApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val deskBook = rememberDeskBook(::emptyAquariumDocument, ::normalizeAquariumDocument)
    val exporter = rememberDeskExporter()
    // The tab index follows the order of the DeskTabs labels; every value from 4 up falls to the
    // backup panel.
    val tab = remember { mutableIntStateOf(0) }
    var selectedTankId by remember { mutableStateOf<String?>(null) }
    var measurementKind by remember { mutableStateOf("PH") }
    var measurementIndex by remember { mutableIntStateOf(0) }
    var recordKind by remember { mutableStateOf("readings") }
    var showTankForm by remember { mutableStateOf(false) }
    var editingTank by remember { mutableStateOf<JSONObject?>(null) }
    var recordFormKind by remember { mutableStateOf<String?>(null) }
    var editingRecord by remember { mutableStateOf<JSONObject?>(null) }
    var pendingDelete by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var restoreCopy by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    val selectedTanks = tanks(deskBook.document)
    // Falls back to the first tank when the remembered id is gone.
    val selectedTank = selectedTanks.firstOrNull { it.getString("id") == selectedTankId } ?: selectedTanks.firstOrNull()

    // Writes the document with this tank added or replaced. Only after a successful save does it
    // select the tank and return true, so callers keep their forms open on failure.
    fun saveTank(tank: JSONObject): Boolean {
        if (!deskBook.save(withTank(deskBook.document, selectedTanks, tank))) {
            notice = "Не удалось сохранить аквариум"
            return false
        }
        selectedTankId = tank.getString("id")
        notice = "Аквариум сохранён"
        return true
    }

    // A picked file is only previewed here; the diary is not replaced until the restore dialog is
    // confirmed. A cancelled picker (null uri) or a running job is ignored, and busy is cleared
    // after both success and failure.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !busy) scope.launch {
            busy = true
            notice = "Проверяю копию…"
            runCatching { deskBook.previewCopy(context, uri) }.fold(
                onSuccess = { restoreCopy = it; notice = "" },
                onFailure = { notice = it.message ?: "Не удалось прочитать копию" }
            )
            busy = false
        }
    }
    DeskLayout("Аквариум: вода и уход", "Замеры вручную · графики · дневник без сети") {
        DeskTabs(listOf("👤 Аквариумы", "📝 Замеры", "📊 Графики", "📔 События", "💾 Копия"), tab.value) { tab.value = it }
        // While busy, the waiting text replaces any notice.
        if (busy || notice.isNotEmpty()) {
            Card { Text(if (busy) "Жду результат…" else notice, Modifier.padding(14.dp)) }
        }
        when (tab.value) {
            // Visibility is always true, so only the enter animation runs. The slide starts one
            // eighth of the height lower, for example 100 px for an 800 px panel.
            0 -> AnimatedVisibility(true, enter = fadeIn() + slideInVertically { it / 8 }) {
                AquariumsPanel(
                    document = deskBook.document,
                    tanks = selectedTanks,
                    selected = selectedTank,
                    onNew = { editingTank = null; showTankForm = true },
                    onEdit = { editingTank = it; showTankForm = true },
                    onSelect = { selectedTankId = it.getString("id") },
                    onArchive = { archiveTank(deskBook, selectedTanks, it, busy, { value -> notice = value }) { busy = it } },
                    onDelete = { pendingDelete = "tank" to it },
                    onRestore = { restoreLauncher.launch(arrayOf("application/json", "application/octet-stream")) }
                )
            }
            // Tabs 1–3 need a selected tank; without one they show a guide that switches back to
            // tab 0.
            1 -> AquaAnimatedPanel(selectedTank != null, visible = {
                MeasurementPanel(selectedTank, measurementKind, {
                    // The index is reset so a position chosen for the previous kind is not carried
                    // over to the new kind.
                    measurementKind = it
                    measurementIndex = 0
                }, {
                    saveReading(deskBook, selectedTanks, selectedTank, busy, it, { value -> notice = value }) { busy = it }
                })
            }, guide = {
                AquaTankGuide(selectedTanks, tab.value) { tab.value = 0 }
            })
            2 -> AquaAnimatedPanel(selectedTank != null, visible = {
                HistoryPanel(selectedTank, measurementKind, measurementIndex, { measurementIndex = it }) { value ->
                    scope.launch { exportTrendCsv(context, exporter, value) }
                }
            }, guide = {
                AquaTankGuide(selectedTanks, tab.value) { tab.value = 0 }
            })
            3 -> AquaAnimatedPanel(selectedTank != null, visible = {
                EventPanel(selectedTank, recordKind, { recordKind = it }) { kind, event ->
                    editingRecord = event
                    recordFormKind = kind
                }
            }, guide = {
                AquaTankGuide(selectedTanks, tab.value) { tab.value = 0 }
            })
            else -> AquaAnimatedPanel(deskBook.document.length() > 0, visible = {
                BackupPanel(
                    document = deskBook.document,
                    tanks = selectedTanks,
                    busy = busy,
                    onExport = { value -> scope.launch { exportFullCopy(context, exporter, value) } },
                    onRestore = { restoreLauncher.launch(arrayOf("application/json", "application/octet-stream")) }
                )
            }, guide = {
                AquaTankGuide(selectedTanks, tab.value) { tab.value = 0 }
            })
        }
    }
    // The form closes only when the save succeeded, so the entered values survive a failed write.
    if (showTankForm) AquaTankForm(editingTank, onDismiss = { showTankForm = false }) { tank ->
        if (saveTank(tank)) showTankForm = false
    }
    // The record form needs both a kind and a selected tank. If the tank disappears, the form is
    // not drawn. The record is merged into that tank, and the whole tank is saved.
    if (recordFormKind != null && selectedTank != null) {
        AquaRecordForm(recordFormKind!!, editingRecord, { recordFormKind = null }) { record ->
            if (saveTank(withRecord(selectedTank, recordFormKind!!, record))) recordFormKind = null
        }
    }
    // The pair holds the kind of item to delete and the tank. confirmDelete receives setters so it
    // can change the selection and the notice and clear this pending state.
    pendingDelete?.let { (kind, tank) ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton({ confirmDelete(kind, deskBook, selectedTanks, selectedTank, tank, { selectedTankId = it }, { notice = it }) { pendingDelete = it } }) { Text("Удалить") } },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("Отмена") } },
            title = { Text(if (kind == "tank") "Удалить аквариум?" else "Удалить запись?") },
            text = { Text(if (kind == "tank") "Будут удалены карточка, ${readings(tank).size} замеров и ${events(tank).size} событий. Сохранённые файлы останутся у вас." else "Запись будет удалена из дневника. Сохранённые копии останутся у вас.") }
        )
    }
    // Restoring replaces the whole document. Clearing selectedTankId lets the selection fall back
    // to the first tank of the restored copy; if the save fails, the dialog stays open.
    restoreCopy?.let { copy ->
        AlertDialog(
            onDismissRequest = { restoreCopy = null },
            confirmButton = { TextButton({ if (deskBook.save(copy)) { selectedTankId = null; restoreCopy = null; notice = "Копия восстановлена" } }) { Text("Восстановить") } },
            dismissButton = { TextButton({ restoreCopy = null }) { Text("Закрыть") } },
            title = { Text("Восстановить копию?") },
            text = { Text("В копии аквариумов: ${tanks(copy).size}. Текущий дневник будет заменён целиком. Сначала сохраните свою копию, если она нужна.") }
        )
    }
}
