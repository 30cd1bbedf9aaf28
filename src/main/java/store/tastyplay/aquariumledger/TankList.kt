package store.tastyplay.aquariumledger

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// deskContent's name for the content of the main lazy list, with deskContent's names for the states.
internal fun tankList(
    tanks: List<JSONObject>,
    selectedTank: JSONObject?,
    selectedTab: MutableIntState,
    book: DeskBook,
    draftState: MutableState<JSONObject?>,
    savedTankState: MutableState<Boolean>,
    pendingState: MutableState<String?>,
    errorState: MutableState<String>,
    searchState: MutableState<Pair<String, JSONObject>?>,
    previewState: MutableState<String>,
    bookState: MutableState<JSONObject?>,
    nameState: MutableState<String?>,
    titleState: MutableState<String>,
    selectedRow: MutableIntState,
    scope: CoroutineScope,
    onOutput: (DeskOutput, Boolean) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    content: LazyListScope,
) = deskListContent(tanks, selectedTank, selectedTab, book, draftState, savedTankState, pendingState, errorState, searchState, previewState, bookState, nameState, titleState, selectedRow, scope, onOutput, context, busy, importLauncher, content)
