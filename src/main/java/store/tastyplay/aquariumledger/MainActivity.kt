/*
 * Runs an offline aquarium journal screen that keeps tanks, their water readings and care events
 * as JSON objects inside one DeskBook document. AquaApp owns the screen state, and the tab content
 * reads and changes that state through the MutableState views handed down to it. Every edit copies
 * the affected tank, replaces or filters its row, puts the tank list back into a copy of the book
 * and saves that copy. Forms and confirm dialogs are drawn outside the main layout and are driven
 * by nullable state: a non-null value shows the dialog, and resetting it to null closes it.
 * Exports and backups build their bytes on Dispatchers.IO and pass the result to the exporter
 * callback, while the busy flag blocks overlapping runs.
 */
package store.tastyplay.aquariumledger

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The start: installs the PRO controller for this screen and shows the main screen inside the PRO shell.
class MainActivity : ComponentActivity() {
    /**
     * ProUi.install runs before setContent, so the controller is in place before any composable in
     * the content can reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        // The content comes from the prebuilt composable lambda held by
        // ComposableSingletonsMainActivity.
        setContent(content = ComposableSingletonsMainActivity.`lambda$1944984402`)
    }

    override fun onDestroy() {
        // Release runs before super.onDestroy, while the activity is still intact.
        ProUi.release(this)
        super.onDestroy()
    }
}

// Main screen: keeps the screen state, finds the selected tank and draws the layout with
// the tank form, the record form and the delete and restore dialogs.
@Composable
internal fun AquaApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seed and validation are passed as function references, so the book can build a first
    // document and check a loaded one without this screen doing either.
    val deskBook = rememberDeskBook(::aquaSeed, ::validateAquaBook)
    val exporter = rememberDeskExporter()
    // The tab index follows the order of the deskContent tab labels.
    val tab = remember { mutableIntStateOf(0) }
    // Null means that no tank has been chosen yet, and the fallback below then picks the first
    // tank.
    var selectedTankId by remember { mutableStateOf<String?>(null) }
    var chartMetric by remember { mutableStateOf("PH") }
    // Holds a day count of 0, 30 or 90, not a list position. Zero stands for the whole history.
    var chartDays by remember { mutableIntStateOf(0) }
    var recordKind by remember { mutableStateOf("readings") }
    var showTankForm by remember { mutableStateOf(false) }
    // Null while the tank form is open means a new tank. A tank object means that tank is being
    // edited.
    var editingTank by remember { mutableStateOf<JSONObject?>(null) }
    // Either "readings" or "events", the key of the tank's array being edited. A non-null value is
    // what opens the record form.
    var recordFormKind by remember { mutableStateOf<String?>(null) }
    var editingRecord by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the kind plus the object to remove. When the kind is "tank" the object is the tank;
    // for any other kind it is the record inside the selected tank.
    var pendingDelete by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // A parsed backup waits here until the user confirms. It is saved only from the restore
    // dialog.
    var restoreCopy by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    // Views of these states for the parts that take state holders.
    val selectedTankIdState = stateView({ selectedTankId }) { selectedTankId = it }
    val chartMetricState = stateView({ chartMetric }) { chartMetric = it }
    val chartDaysState = intStateView({ chartDays }) { chartDays = it }
    val recordKindState = stateView({ recordKind }) { recordKind = it }
    val showTankFormState = stateView({ showTankForm }) { showTankForm = it }
    val editingTankState = stateView({ editingTank }) { editingTank = it }
    val recordFormKindState = stateView({ recordFormKind }) { recordFormKind = it }
    val editingRecordState = stateView({ editingRecord }) { editingRecord = it }
    val pendingDeleteState = stateView({ pendingDelete }) { pendingDelete = it }
    val busyState = stateView({ busy }) { busy = it }
    val noticeState = stateView({ notice }) { notice = it }
    val allTanks = tanks(deskBook.document)
    // Falls back to the first tank when the remembered id is gone.
    val selectedTank = allTanks.firstOrNull { it.getString("id") == selectedTankId } ?: allTanks.firstOrNull()

    // Unlike the five-argument saveTank further down, this one does not run validateAquaBook and
    // writes a success notice instead of clearing it. The tank form uses it.
    fun saveTank(tank: JSONObject): Boolean {
        // aquaReplace returns the tank list with this tank swapped in by id, and the result
        // replaces "tanks" in a copy of the book.
        if (!deskBook.save(deskBook.copy().put("tanks", aquaReplace(allTanks, tank)))) {
            notice = "Не удалось сохранить аквариум"
            return false
        }
        selectedTankId = tank.getString("id")
        notice = "Аквариум сохранён"
        return true
    }

    // Files that arrive while an export or another restore is busy are ignored.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !busy) scope.launch {
            busy = true
            notice = "Проверяю копию…"
            // parseAquaBook returns a Result. On success the copy waits for confirmation; on
            // failure its message, or a fallback text, becomes the notice.
            withContext(Dispatchers.IO) { parseAquaBook(context, uri) }.fold(
                onSuccess = { restoreCopy = it; notice = "" },
                onFailure = { notice = it.message ?: "Не удалось прочитать копию" }
            )
            busy = false
        }
    }
    DeskLayout("Аквариум: вода и уход", "Замеры вручную · графики · дневник без сети") {
        // Arguments are bound by name, so each slot carries the state written after it:
        // pendingState holds the selected tank id, searchState the pending delete, titleState the
        // chart metric and selectedRow the chart period.
        deskContent(
            book = deskBook,
            tanks = allTanks,
            selectedTank = selectedTank,
            scope = scope,
            onOutput = exporter,
            context = context,
            importLauncher = restoreLauncher,
            selectedTabState = tab,
            errorState = noticeState,
            busy = busyState,
            draftState = editingTankState,
            savedTankState = showTankFormState,
            pendingState = selectedTankIdState,
            searchState = pendingDeleteState,
            previewState = recordKindState,
            bookState = editingRecordState,
            nameState = recordFormKindState,
            titleState = chartMetricState,
            selectedRow = chartDaysState
        )
    }
    // The form closes only after a save succeeds. On failure it stays open and the notice shows
    // the error.
    if (showTankForm) AquaTankForm(editingTank, onCancel = { showTankForm = false }) { tank ->
        if (saveTank(tank)) showTankForm = false
    }
    // Requires a selected tank as well, so the record form cannot open while the book has no
    // tanks.
    if (recordFormKind != null && selectedTank != null) {
        // The !! holds because the condition above has just checked recordFormKind. The record is
        // saved into whichever array that kind names.
        AquaRecordForm(recordFormKind!!, editingRecord, { recordFormKind = null }) { record ->
            replaceTankRow(recordFormKindState, deskBook, allTanks, selectedTankIdState, noticeState, selectedTank, record)
        }
    }
    // The pair holds the kind of item to delete and the tank. removeTankRow receives the states so it
    // can change the selection and the notice and clear this pending state.
    pendingDelete?.let { (kind, tank) ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton({ removeTankRow(kind, deskBook, allTanks, selectedTank, tank, selectedTankIdState, noticeState, pendingDeleteState) }) { Text("Удалить") } },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("Отмена") } },
            title = { Text(if (kind == "tank") "Удалить аквариум?" else "Удалить запись?") },
            text = { Text(if (kind == "tank") "Будут удалены карточка, ${tank.readings().size} замеров и ${tank.events().size} событий. Сохранённые файлы останутся у вас." else "Запись будет удалена из дневника. Сохранённые копии останутся у вас.") }
        )
    }
    // Confirming replaces the whole document. The selection is cleared so the fallback picks the
    // first tank of the restored copy, and the dialog stays open when the save fails.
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

/**
 * Plain readers and writers of state holders. When a composable reads through them, it is
 * subscribed to later changes of that state.
 */
private fun getSelectedRow(state: MutableIntState): Int = state.intValue

private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun currentTab(state: MutableIntState): Int = state.intValue

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getNameText(state: MutableState<String>): String = state.value

internal fun getTitleText(state: MutableState<String>): String = state.value

private fun currentMetric(state: MutableState<String>): String = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDraftTank(state: MutableState<JSONObject>): JSONObject = state.value

private fun getBookText(state: MutableState<String>): String = state.value

private fun getPreviewTank(state: MutableState<JSONObject>): JSONObject = state.value

private fun currentKind(state: MutableState<String>): String = state.value

private fun getPendingResult(state: MutableState<Pair<String, JSONObject>>): Pair<String, JSONObject> =
    state.value

private fun getBookSnapshot(state: MutableState<JSONObject>): JSONObject = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

/**
 * The shared save path for records, deletions and the demo tank. Any exception from building the
 * copy, from validateAquaBook or from a failed save ends up in the notice, and the result reports
 * success.
 */
private fun saveTank(
    book: DeskBook,
    tanks: List<JSONObject>,
    selectedId: MutableState<String?>,
    errorState: MutableState<String>,
    tank: JSONObject
): Boolean =
    runCatching {
        // The copy is built and checked before saving, so an invalid tank never reaches the stored
        // book.
        val next = book.copy().put("tanks", aquaReplace(tanks, tank))
        validateAquaBook(next)
        if (!book.save(next)) throw IllegalStateException(book.error)
        // Selection and notice change only after the save has gone through.
        setSelectedTankId(selectedId, tank.getString("id"))
        setErrorMessage(errorState, "")
    }
        .onFailure { setErrorMessage(errorState, it.message ?: "Не удалось сохранить аквариум") }
        .isSuccess

// Builds the file off the main thread and hands it on; with tip set, the run waits for the pro guard.
private fun output(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onOutput: (DeskOutput, Boolean) -> Unit,
    errorState: MutableState<String>,
    name: String,
    mime: String,
    tip: Boolean = false,
    item: () -> ByteArray
) {
    // The check and the set of busy both happen on the calling thread before the launch, so a
    // second tap while a run is in flight does nothing.
    val run = {
        if (!isBusy(busy)) {
            setBusy(busy, true)
            scope.launch {
                try {
                    setErrorMessage(errorState, "")
                    // Only the byte builder runs on IO. The output callback and the state writes
                    // run back on the scope's dispatcher.
                    val value = withContext(Dispatchers.IO) { item() }
                    onOutput(DeskOutput(name = name, mime = mime, bytes = value), false)
                } catch (error: Throwable) {
                    // Cancellation is rethrown so the coroutine can end normally. Any other error
                    // becomes the notice.
                    if (error is CancellationException)
                        throw error
                    setErrorMessage(errorState, error.message ?: "Не удалось создать файл")
                } finally {
                    // Busy is cleared on every outcome, including cancellation.
                    setBusy(busy, false)
                }
            }
        }
    }
    if (tip)
        // The context must be a ComponentActivity for the cast to succeed. The run lambda goes to
        // ProUi.guard instead of running directly.
        ProUi.guard(
            activity = context as ComponentActivity,
            scope = "Отчёт своего аквариума",
            action = run
        )
    else run()
}

/**
 * Draws the tab strip, any notices, the busy bar and the scrolling list, and passes every state
 * holder through to tankList.
 */
@Composable
private fun ColumnScope.deskContent(
    book: DeskBook,
    tanks: List<JSONObject>,
    selectedTank: JSONObject?,
    scope: CoroutineScope,
    onOutput: (DeskOutput, Boolean) -> Unit,
    context: Context,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    selectedTabState: MutableIntState,
    errorState: MutableState<String>,
    busy: MutableState<Boolean>,
    draftState: MutableState<JSONObject?>,
    savedTankState: MutableState<Boolean>,
    pendingState: MutableState<String?>,
    searchState: MutableState<Pair<String, JSONObject>?>,
    previewState: MutableState<String>,
    bookState: MutableState<JSONObject?>,
    nameState: MutableState<String?>,
    titleState: MutableState<String>,
    selectedRow: MutableIntState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each button captures its own copy in current, so taps store 0 to 3. If the lambda
        // captured count itself, every button would read its final value, 4.
        var count = 0
        listOf("Аквариумы", "Записи", "График", "Копия").forEach {
            val current = count++
            TextButton(
                onClick = {
                    setSelectedTab(selectedTabState, current)
                    setErrorMessage(errorState, "")
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = it,
                    fontSize = 12.sp
                )
            }
        }
    }

    if (getErrorMessage(errorState).isNotEmpty())
        DeskNotice(getErrorMessage(errorState))
    // Errors held by the book itself are shown separately from the screen notice, so both can be
    // visible at once.
    if (book.error.isNotEmpty())
        DeskNotice(book.error)
    if (isBusy(busy))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

    // weight(1f) gives the list whatever height remains below the tabs and notices.
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        tankList(
            tanks = tanks,
            selectedTank = selectedTank,
            selectedTab = selectedTabState,
            book = book,
            draftState = draftState,
            savedTankState = savedTankState,
            pendingState = pendingState,
            errorState = errorState,
            searchState = searchState,
            previewState = previewState,
            bookState = bookState,
            nameState = nameState,
            titleState = titleState,
            selectedRow = selectedRow,
            scope = scope,
            onOutput = onOutput,
            context = context,
            busy = busy,
            importLauncher = importLauncher,
            content = this
        )
    }
}

/**
 * Header of the records tab: tank name, tank picker, a switch between readings and events, and an
 * add button for the list being shown.
 */
@Composable
private fun LazyItemScope.AquaHeaderItem(
    aquarium: JSONObject?,
    aquariums: List<JSONObject>,
    book: DeskBook,
    selectedTankIdState: MutableState<String?>,
    kindState: MutableState<String>,
    draftState: MutableState<JSONObject?>,
    pendingState: MutableState<String?>
) {
    Text(aquarium?.getString("name") ?: "Сначала создайте аквариум", fontSize = 20.sp)
    if (aquarium != null) {
        val selectedAquariumId = aquarium.getString("id")
        // Options are (id, name) pairs. AquaMenu shows the name and returns the id.
        val aquariumOptions = aquariums.map { it.getString("id") to it.getString("name") }
        AquaMenu("Аквариум", selectedAquariumId, aquariumOptions) { setSelectedTankId(selectedTankIdState, it) }
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = { setCurrentKind(kindState, "readings") }, modifier = Modifier.weight(1f)) {
                Text("Замеры")
            }
            TextButton(onClick = { setCurrentKind(kindState, "events") }, modifier = Modifier.weight(1f)) {
                Text("События")
            }
        }
        val addTitle = if (currentKind(kindState) == "readings") "Добавить замер" else "Добавить событие"
        // Each tank's array is capped at 500 rows. With 500 readings, the add button for readings
        // turns off while events can still be added.
        val canAdd = !book.locked && aquarium.getJSONArray(currentKind(kindState)).length() < 500
        DeskAction(addTitle, canAdd) {
            // A null draft makes the record form start empty. Setting the kind is what opens the
            // form.
            setDraft(draftState, null)
            setPendingKind(pendingState, currentKind(kindState))
        }
    }
}

/**
 * Stores whatever number it receives. The chart period buttons pass day counts, not positions.
 */
private fun selectMenuIndex(index: Int, selectedState: MutableIntState) {
    setSelectedIndex(selectedState, index)
}

@Composable
private fun RowScope.MenuLabel(index: Int, label: String, selectedState: MutableIntState) {
    // The bullet marks the option whose stored number equals this option's number.
    Text(if (selectedIndex(selectedState) == index) "• $label" else label)
}

@Composable
private fun LazyItemScope.AquaExportItems(
    aquarium: JSONObject,
    scope: CoroutineScope,
    onOutput: (DeskOutput, Boolean) -> Unit,
    context: Context,
    busyState: MutableState<Boolean>,
    metricCodeState: MutableState<String>,
    periodDaysState: MutableIntState,
    noticeState: MutableState<String>
) {
    // The snapshot, metric and period are read at click time on the main thread, before any work
    // moves to IO.
    DeskAction("Отчёт аквариума PDF · PRO", !isBusy(busyState)) {
        val snapshot = aquarium.fresh()
        val entries = currentMetric(metricCodeState)
        val period = selectedIndex(periodDaysState)
        // tip is true here, so both tank exports go through ProUi.guard before they run.
        output(context, scope, busyState, onOutput, noticeState, "aquarium-report.pdf", "application/pdf", true) {
            aquaReportPdf(snapshot, entries, period)
        }
    }
    DeskAction("История замеров CSV · PRO", !isBusy(busyState)) {
        val snapshot = aquarium.fresh()
        val period = selectedIndex(periodDaysState)
        output(context, scope, busyState, onOutput, noticeState, "aquarium-history.csv", "text/csv", true) {
            aquaCsv(snapshot, period)
        }
    }
}

/**
 * Storage tab: JSON backup, restore and a demo PDF. The backup and demo runs pass no tip, so they
 * skip the guard.
 */
@Composable
fun backupAndReportActions(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    book: DeskBook,
    context: Context,
    writer: (DeskOutput, Boolean) -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    DeskNotice(
        "Бесплатно: аквариумы, замеры, графики, события и полная JSON-копия. " +
            "До 30 аквариумов, по 500 замеров и 500 событий на каждый; копия до 2 МБ."
    )
    // book.backup() runs inside the IO block, so it serialises the book as it stands when the run
    // starts.
    DeskAction("Сохранить JSON-копию", !busy.value) {
        output(context, scope, busy, writer, status, "aquarium-copy.json", "application/json") {
            book.backup()
        }
    }
    // Restore is disabled while the book is locked, because the confirmed copy would replace it.
    DeskAction("Восстановить копию", !busy.value && !book.locked) {
        // The launcher's contract takes MIME types. Plain text and octet-stream are accepted as
        // well, since a saved JSON file may come back labelled with either type.
        launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
    }
    DeskAction("Пример отчёта PDF · DEMO", !busy.value) {
        output(context, scope, busy, writer, status, "aquarium-report-DEMO.pdf", "application/pdf") {
            // Renders the built-in demo tank for pH over the whole history. The trailing true is
            // passed only on this demo call.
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

/**
 * Writes an edited or new record into the selected tank and closes the record form only when the
 * save succeeds.
 */
private fun replaceTankRow(
    recordFormKindState: MutableState<String?>,
    book: DeskBook,
    tanks: List<JSONObject>,
    selectedTankIdState: MutableState<String?>,
    noticeState: MutableState<String>,
    tank: JSONObject,
    row: JSONObject
) {
    // The form kind names the array ("readings" or "events") the record belongs to. It is non-null
    // while the form is open.
    val key = recordFormKindState.value!!
    // aquaReplace works on a fresh copy of the tank, so the tank held in the screen state is not
    // changed before the save.
    val updatedTank = fresh(tank).put(key, aquaReplace(objects(tank.getJSONArray(key)), row))
    if (saveTank(book, tanks, selectedTankIdState, noticeState, updatedTank)) {
        recordFormKindState.value = null
    }
}

// Removes either a whole tank or one entry of the given list inside the tank, matched by "id".
private fun removeTankRow(
    key: String,
    book: DeskBook,
    tanks: List<JSONObject>,
    tank: JSONObject?,
    row: JSONObject,
    selectedTankIdState: MutableState<String?>,
    noticeState: MutableState<String>,
    pendingRemoval: MutableState<Pair<String, JSONObject>?>
) {
    // A whole tank is filtered out of the list by id and saved with book.save directly. This path
    // does not run validateAquaBook and does not touch the selection, which then falls back to the
    // first remaining tank.
    val saved = if (key == "tank") {
        val next = book.copy().put(
            "tanks",
            JSONArray(tanks.filter { it.getString("id") != row.getString("id") })
        )
        book.save(next)
    } else if (tank != null) {
        // Removes every entry of the array whose id matches the row, then saves the tank copy
        // through the validating path.
        val updatedTank = fresh(tank).put(
            key,
            JSONArray(objects(tank.getJSONArray(key)).filterNot { it.getString("id") == row.getString("id") })
        )
        saveTank(book, tanks, selectedTankIdState, noticeState, updatedTank)
    } else {
        // A record cannot be removed without a selected tank, so nothing is saved and the dialog
        // stays open.
        false
    }
    // The dialog closes only after a successful save. On failure it stays up next to the error
    // notice.
    if (saved) pendingRemoval.value = null
}

@Composable
private fun AquaMenu(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // Open state is local to each menu, so two menus on a screen open independently.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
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
    val min = values.minOrNull()!!
    val max = values.maxOrNull()!!
    // The x range comes from the first and last points, not from a search for the smallest and
    // largest x.
    val start = aquaX(points.first())
    val end = aquaX(points.last())
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(165.dp)
            .padding(8.dp)
    ) {
        val left = 4.dp.toPx()
        val right = size.width - left
        val top = 8.dp.toPx()
        val bottom = size.height - top
        drawLine(Color(0xFFB6CDD0), Offset(left, bottom), Offset(right, bottom), strokeWidth = 1.dp.toPx())
        drawLine(Color(0xFFB6CDD0), Offset(left, top), Offset(left, bottom), strokeWidth = 1.dp.toPx())
        // Consecutive points are joined by straight lines. A single point draws no line, only its
        // dot.
        points.zipWithNext().forEach { (a, b) ->
            drawLine(Color(0xFF197C91), aquaChartPoint(a, start, end, min, max, left, top, right, bottom), aquaChartPoint(b, start, end, min, max, left, top, right, bottom), strokeWidth = 2.dp.toPx())
        }
        points.forEach { point ->
            drawCircle(Color(0xFF197C91), 3.dp.toPx(), aquaChartPoint(point, start, end, min, max, left, top, right, bottom))
        }
    }
}

// Form for a water reading ("readings") or a care event; an existing record pre-fills the fields.
@Composable
private fun AquaRecordForm(table: String, record: JSONObject?, onBack: () -> Unit, onSave: (JSONObject) -> Unit) {
    // These states are seeded once from the record, so the fields start from the stored values
    // when an entry is edited. New entries start with PH, WATER, today's date and the current
    // minute.
    val metric = remember { mutableStateOf(record?.optString("metric", "PH") ?: "PH") }
    val kind = remember { mutableStateOf(record?.optString("kind", "WATER") ?: "WATER") }
    val date = remember { mutableStateOf(record?.getString("date") ?: LocalDate.now().toString()) }
    val time = remember {
        mutableStateOf(
            record?.optString("time", "")?.takeIf { it.isNotEmpty() }
                ?: LocalTime.now().withSecond(0).withNano(0).toString()
        )
    }
    val value = remember {
        // Readings keep their number under "value" and events keep it under "litres", so the one
        // field edits whichever key fits the table.
        mutableStateOf(record?.optString(if (table == "readings") "value" else "litres", "") ?: "")
    }
    val note = remember { mutableStateOf(record?.getString("note") ?: "") }
    val error = remember { mutableStateOf("") }
    val title = if (table == "readings") "Замер воды" else "Событие ухода"
    // The save lambda is rebuilt only when the table, record or callback changes. It reads the
    // field states at the moment it is called.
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
                    // Changing the event type empties the amount, so a number typed for a water
                    // change is not kept when another type is picked.
                    setValue(value, "")
                }
            )
        }
        DeskField("Дата ГГГГ-ММ-ДД", readDate(date), { setDate(date, it) })
        if (table == "readings") {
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
        DeskField("Примечание", readNote(note), { setNote(note, it) }, lines = 2)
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

private fun setMetric(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setKind(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setDate(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setTime(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setValue(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

private fun setNote(mutableState: MutableState<String>, value: String) {
    mutableState.value = value
}

/**
 * Validates the form fields, shows one shared error on failure, and otherwise builds a new reading
 * or event and hands it to onSubmit.
 */
private fun aquaRecordFormSave(
    kind: String,
    existing: JSONObject?,
    onSubmit: (JSONObject) -> Unit,
    numberState: MutableState<String>,
    metricState: MutableState<String>,
    typeState: MutableState<String>,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    errorState: MutableState<String>,
    noteState: MutableState<String>,
) {
    val readings = kind == "readings"
    val value = when {
        // Readings parse the number against the chosen metric, so the same text can be accepted for
        // one metric and rejected for another, such as "20" for nitrate but not for pH.
        readings -> aquaNumber(readValue(numberState), readMetric(metricState))
        // WATER events need a positive amount, so "0" is refused. Other event types carry no
        // number, so value stays null for them.
        readKind(typeState) == "WATER" -> aquaNumber(readValue(numberState), positive = true)
        else -> null
    }
    // A date is always required; readings also need a time, and readings or water events need a number.
    if (aquaDate(readDate(dateState)) == null || (readings && aquaTime(readTime(timeState)) == null) || ((readings || readKind(typeState) == "WATER") && value == null)) {
        setFormError(
            errorState,
            "Проверьте дату, время и числовое значение. Для pH допустимо 0–14; запятая или точка в числе.",
        )
        return
    }
    // value!! holds for readings because validation has just rejected a null number. Events pass
    // value as it is, which is null for non-water types.
    val record = if (readings) newAquaReading(readMetric(metricState), readDate(dateState), readTime(timeState), value!!, readNote(noteState)) else newAquaEvent(readKind(typeState), readDate(dateState), value, readNote(noteState))
    // An edited record keeps its old id, so the save replaces that row instead of adding a new
    // one.
    if (existing != null) record.put("id", existing.getString("id"))
    onSubmit(record)
}

// Setters for the screens' remembered state holders.
private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setSelectedTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCurrentMetric(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentKind(state: MutableState<String>, value: String) {
    state.value = value
}

fun setSelectedTankId(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setEditingTank(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun setPendingKind(state: MutableState<String?>, value: String?) {
    state.value = value
}

fun setDraft(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun aquaAppLambda31(state: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) {
    state.value = value
}

fun aquaAppLambda34(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

fun setErrorMessage(state: MutableState<String>, value: String) {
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

private fun setFormError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Forwards its list unchanged to AquaChart.
 */
@Composable
private fun aquaChartLambda2(tankId: List<JSONObject>) {
    AquaChart(tankId)
}

/**
 * Passes its four arguments in order to AquaMenu: label, current value, options and selection
 * callback.
 */
@Composable
private fun aquaMenuLambda4(cat: String, tankId: String, items: List<Pair<String, String>>, name: (String) -> Unit) {
    AquaMenu(cat, tankId, items, name)
}

/**
 * Passes the table kind, the record, the back callback and the save callback in order to
 * AquaRecordForm.
 */
@Composable
private fun aquaRecordFormLambda23(kind: String, tankId: JSONObject?, type: () -> Unit, date: (JSONObject) -> Unit) {
    AquaRecordForm(kind, tankId, type, date)
}

/**
 * Passes the tank, the cancel callback and the save callback in order to AquaTankForm.
 */
@Composable
private fun aquaTankFormLambda17(type: JSONObject?, date: () -> Unit, time: (JSONObject) -> Unit) {
    AquaTankForm(type, date, time)
}

// Content of the main lazy list; the selected tab decides which section is shown:
// 0 = tanks, 1 = events, 2 = chart, 3 = storage.
internal fun deskListContent(
    tanks: List<JSONObject>,
    tank: JSONObject?,
    tab: MutableIntState,
    book: DeskBook,
    editingTankState: MutableState<JSONObject?>,
    showTankFormState: MutableState<Boolean>,
    selectedTankId: MutableState<String?>,
    noticeText: MutableState<String>,
    deleteTarget: MutableState<Pair<String, JSONObject>?>,
    seriesKey: MutableState<String>,
    editingRecordState: MutableState<JSONObject?>,
    recordFormKindState: MutableState<String?>,
    metricCode: MutableState<String>,
    periodDays: MutableIntState,
    scope: CoroutineScope,
    onOutput: (DeskOutput, Boolean) -> Unit,
    context: Context,
    busyState: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    lazyColumn: LazyListScope,
) {
    // Tanks tab, with up to 30 tanks. The add buttons turn off at that count or while the book is
    // locked.
    if (currentTab(tab) == 0) {
        lazyColumn.item {
            DeskNotice("Записывайте свои замеры и события. Приложение не измеряет воду и не задаёт безопасные нормы, лечение или дозировки.")
            val canAdd = !book.locked && tanks.size < 30
            // Clearing the edited tank before opening the form makes AquaTankForm start as a new
            // tank.
            val onNewTank = remember {
                {
                    setEditingTank(editingTankState, null)
                    setDialogOpen(showTankFormState, true)
                }
            }
            DeskAction("Новый аквариум", canAdd, onNewTank)
            // Re-created when the book or the tank list changes, so the click always saves against
            // the current list.
            val onAddDemo = remember(book, tanks) {
                {
                    // The demo goes through the validating save. Its notice replaces the empty one
                    // that a successful save leaves.
                    if (saveTank(book, tanks, selectedTankId, noticeText, builtinAquaDemo())) {
                        setErrorMessage(noticeText, "Добавлен вымышленный пример DEMO.")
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
        // Rows are keyed by tank id. LazyColumn does not accept duplicate keys, so ids must be
        // unique across the list.
        lazyColumn.items(tanks, key = { it.getString("id") }) { tankItem ->
            AquaTankCard(tankItem, selectedTankId, tab, book, editingTankState, showTankFormState, deleteTarget)
        }
        if (tanks.isEmpty()) {
            lazyColumn.item {
                DeskNotice("Аквариумов пока нет.")
            }
        }
    }
    // Records tab: the array named by seriesKey, either "readings" or "events", of the selected
    // tank.
    if (currentTab(tab) == 1) {
        lazyColumn.item {
            AquaHeaderItem(tank, tanks, book, selectedTankId, seriesKey, editingRecordState, recordFormKindState)
        }
        // Newest date first. Entries with the same date are ordered by descending id, which keeps
        // the order stable between recompositions.
        val events = (tank?.getJSONArray(currentKind(seriesKey))?.let { objects(it) } ?: emptyList())
            .sortedWith(
                compareByDescending<JSONObject> { it.getString("date") }
                    .thenByDescending { it.getString("id") },
            )
        lazyColumn.items(events, key = { it.getString("id") }) { event ->
            AquaEventCard(event, seriesKey, book, editingRecordState, recordFormKindState, deleteTarget)
        }
        // With no tank selected, only the header's "create a tank first" title appears, not the
        // empty-list notice.
        if (tank != null && events.isEmpty()) {
            lazyColumn.item {
                DeskNotice("Записей пока нет.")
            }
        }
    }
    // Chart tab: pick a tank, a metric and a period, then see the chart, the date range and min,
    // max and mean.
    if (currentTab(tab) == 2) {
        lazyColumn.item {
            Text(tank?.getString("name") ?: "Нет выбранного аквариума", fontSize = 20.sp)
            if (tank != null) {
                val onTankSelected = remember { { id: String -> setSelectedTankId(selectedTankId, id) } }
                AquaMenu(
                    "Аквариум",
                    tank.getString("id"),
                    tanks.map { it.getString("id") to it.getString("name") },
                    onTankSelected,
                )
                val onMetricSelected = remember { { code: String -> setCurrentMetric(metricCode, code) } }
                AquaMenu(
                    "Параметр",
                    currentMetric(metricCode),
                    aquaMetrics.map { it.code to "${it.title} · ${it.unit}" },
                    onMetricSelected,
                )
                Row {
                    // A period of 0 days shows the whole history.
                    for ((days, label) in listOf(0 to "Всё", 30 to "30 дней", 90 to "90 дней")) {
                        TextButton(
                            onClick = remember(days) { { selectMenuIndex(days, periodDays) } },
                            modifier = Modifier.weight(1.0f),
                        ) {
                            MenuLabel(days, label, periodDays)
                        }
                    }
                }
            }
        }
        if (tank != null) {
            // aquaSeries gets the metric code and the day count and returns the points to plot. An
            // empty result shows the notice and no chart.
            val series = aquaSeries(tank, currentMetric(metricCode), selectedIndex(periodDays))
            val metric = aquaMetric(currentMetric(metricCode))
            lazyColumn.item {
                if (series.isEmpty()) {
                    DeskNotice("Нет замеров этого параметра в выбранном периоде. Нулевые значения не подставляются.")
                } else {
                    AquaChart(series)
                    Text(
                        series.first().getString("date") + " — " + series.last().getString("date"),
                        fontSize = 12.sp,
                    )
                    val values = series.map { BigDecimal(it.getString("value")) }
                    val size = series.size
                    val min = aquaDisplay(values.minOrNull()!!)
                    val max = aquaDisplay(values.maxOrNull()!!)
                    // The !! relies on the series being non-empty, which the branch above
                    // guarantees.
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
            // Export buttons sit in their own list item, after the chart item.
            lazyColumn.item {
                AquaExportItems(tank, scope, onOutput, context, busyState, metricCode, periodDays, noticeText)
            }
        }
    }
    // Storage tab: backup, restore and the demo report.
    if (currentTab(tab) == 3) {
        lazyColumn.item {
            backupAndReportActions(scope, launcher, book, context, onOutput, busyState, noticeText)
        }
    }
}

/**
 * Maps a point into the plot box. For example, with left 10, right 110 and x from 0 to 10, x 5
 * lands at 60; with top 8, bottom 108 and values 6 to 8, value 7 lands at y 58, since screen y
 * grows downward.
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
    // A new tank starts with interval "0", meaning no water-change plan.
    val days = remember { mutableStateOf(tank?.getInt("intervalDays")?.toString() ?: "0") }
    val note = remember { mutableStateOf(tank?.getString("note") ?: "") }
    val error = remember { mutableStateOf("") }
    DeskForm(title = if (tank == null) "Новый аквариум" else "Аквариум", onCancel, {
        val liters = aquaNumber(litres.value, positive = true)
        val interval = days.value.toIntOrNull()
        // Rejects a blank name, a volume that is not positive or not a number, and an interval
        // outside 0–3650. Text such as "abc" or "3651" for the interval fails.
        if (name.value.isBlank() || liters == null || interval == null || interval < 0 || interval > 3650) {
            error.value = "Введите название, объём больше нуля и интервал 0–3650 дней."
            return@DeskForm
        }
        // Editing starts from a fresh copy of the tank, so its readings, events and id stay. Both
        // paths then write the same four fields.
        val updated = tank?.fresh() ?: newAquaTank(name.value, liters, interval, note.value)
        onSave(updated
            .put("name", name.value.trim())
            .put("litres", aquaPlain(liters))
            .put("intervalDays", interval)
            .put("note", note.value.trim()))
    }) {
        DeskField("Название", name.value, { name.value = it })
        DeskField("Объём, л", litres.value, { litres.value = it }, decimal = true)
        DeskField("Подмена через дней; 0 — без плана", days.value, { days.value = it }, decimal = true)
        DeskField("Примечание", note.value, { note.value = it }, lines = 2)
        if (error.value.isNotEmpty()) Text(error.value)
    }
}
