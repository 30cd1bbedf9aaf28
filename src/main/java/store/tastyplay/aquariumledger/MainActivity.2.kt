package store.tastyplay.aquariumledger

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun getSelectedRow(state: MutableIntState): Int = state.intValue

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getNameText(state: MutableState<String>): String = state.value

internal fun getTitleText(state: MutableState<String>): String = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDraftTank(state: MutableState<JSONObject>): JSONObject = state.value

private fun getBookText(state: MutableState<String>): String = state.value

private fun getPreviewTank(state: MutableState<JSONObject>): JSONObject = state.value

private fun getPendingResult(state: MutableState<Pair<String, JSONObject>>): Pair<String, JSONObject> =
    state.value

private fun getBookSnapshot(state: MutableState<JSONObject>): JSONObject = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun saveTank(
    book: DeskBook,
    tanks: List<JSONObject>,
    selectedId: MutableState<String>,
    errorState: MutableState<String>,
    tank: JSONObject
): Boolean =
    runCatching {
        // Works on a copy and validates it before saving, so a rejected or failed save leaves the
        // live book untouched.
        val next = book.copy().put("tanks", (tanks aquaReplace tank))
        next.validateAquaBook()
        // A false return from save becomes an exception so that the failure branch below reports
        // the book's own error text.
        if (!book.save(next)) throw IllegalStateException(book.error)
        // The selection moves to the saved tank only after the save succeeded.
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
    val run = {
        if (!isBusy(busy)) {
            setBusy(busy, true)
            scope.launch {
                try {
                    setErrorMessage(errorState, "")
                    // The bytes are built on the IO dispatcher; onOutput and the state writes stay
                    // on the scope's dispatcher.
                    val value = withContext(Dispatchers.IO) { item() }
                    onOutput(DeskOutput(name = name, mime = mime, body = value), false)
                } catch (error: Throwable) {
                    // Cancellation is rethrown so the coroutine ends as cancelled instead of
                    // showing it as a file error.
                    if (error is CancellationException)
                        throw error
                    setErrorMessage(errorState, error.message ?: "Не удалось создать файл")
                } finally {
                    // Cleared in finally so the busy flag is reset on success, error and
                    // cancellation alike.
                    setBusy(busy, false)
                }
            }
        }
    }
    if (tip)
        // Precondition: with tip set, context must be a ComponentActivity or this cast throws.
        ProUi.guard(
            activity = context as ComponentActivity,
            feature = "Отчёт своего аквариума",
            action = run
        )
    else run()
}

private fun onImportPicked(
    scope: CoroutineScope,
    book: DeskBook,
    busy: MutableState<Boolean>,
    context: Context,
    errorState: MutableState<String>,
    importName: MutableState<String?>,
    uri: Uri?
) {
    // A null uri, an import already running or a locked book ends here without touching state.
    if (uri == null || isBusy(busy) || book.locked) return
    setBusy(busy, true)
    scope.launch {
        try {
            setErrorMessage(errorState, "")
            val code = withContext(Dispatchers.IO) {
                // A null stream from the resolver is reported as an error instead of parsing
                // nothing.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalArgumentException("Не удалось открыть выбранный файл")
                AquaTransfer.parse(bytes)
            }
            // Only the parsed name is kept here; the message asks the user to pick the file again
            // to confirm.
            importName.value = code
            setErrorMessage(
                errorState,
                "Будет добавлен новый аквариум «$code». Проверьте файл и повторите, если это он."
            )
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            setErrorMessage(errorState, error.message ?: "Файл аквариума недоступен")
        } finally {
            setBusy(busy, false)
        }
    }
}

@Composable
private fun ColumnScope.deskContent(
    book: DeskBook,
    tanks: List<JSONObject>,
    selectedTank: JSONObject,
    scope: CoroutineScope,
    onOutput: (DeskOutput, Boolean) -> Unit,
    context: Context,
    importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    selectedTabState: MutableIntState,
    errorState: MutableState<String>,
    busy: MutableState<Boolean>,
    draftState: MutableState<JSONObject>,
    savedTankState: MutableState<JSONObject>,
    pendingState: MutableState<Pair<String, JSONObject>>,
    searchState: MutableState<String>,
    previewState: MutableState<JSONObject>,
    bookState: MutableState<JSONObject>,
    nameState: MutableState<String>,
    titleState: MutableState<String>,
    selectedRow: MutableIntState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        var count = 0
        listOf("Аквариумы", "Записи", "График", "Копия").forEach {
            // Copies the counter per button, so the tabs keep indices 0 to 3; reading count inside
            // onClick would give 4 for every tab.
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

    // The screen's own error and the book's error are independent and can both be shown.
    if (getErrorMessage(errorState).isNotEmpty())
        DeskNotice(getErrorMessage(errorState))
    if (book.error.isNotEmpty())
        DeskNotice(book.error)
    if (isBusy(busy))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

    // weight(1f) gives the list the height left after the tabs, notices and progress bar.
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
