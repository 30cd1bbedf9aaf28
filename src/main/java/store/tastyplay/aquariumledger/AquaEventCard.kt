/*
 * Wraps one row in a full-width Material card; the card body, with its edit, form and removal
 * states, comes from recordCardContent, which gets every argument as given.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/** One reading or care event of the list in a full-width card. */
@Composable
internal fun AquaEventCard(
    row: JSONObject,
    kind: MutableState<String>,
    book: DeskBook,
    editRecord: MutableState<JSONObject?>,
    recordForm: MutableState<String?>,
    removal: MutableState<Pair<String, JSONObject>?>
) {
    Card(Modifier.fillMaxWidth()) { recordCardContent(row, kind, book, editRecord, recordForm, removal) }
}
