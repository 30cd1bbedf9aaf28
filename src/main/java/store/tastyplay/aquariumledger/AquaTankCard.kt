/*
 * Frames one tank in a full-width Material card; the body comes from tankCardContent, which gets
 * every argument as given: the selected tank, the tab state, the book and the edit, form and
 * removal states.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** One tank of the list in a full-width card. */
@Composable
internal fun AquaTankCard(
    tank: JSONObject,
    selected: MutableState<String?>,
    tab: MutableIntState,
    book: DeskBook,
    editTank: MutableState<JSONObject?>,
    tankForm: MutableState<Boolean>,
    removal: MutableState<Pair<String, JSONObject>?>
) {
    Card(Modifier.fillMaxWidth()) { tankCardContent(tank, selected, tab, book, editTank, tankForm, removal) }
}
