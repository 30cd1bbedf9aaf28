/*
 * Renders one record of a lazy list as a full-width card whose body comes from recordCardContent.
 * The record is picked from items by index. The kind, editRecord, recordForm and removal state
 * holders and book are passed through unchanged, so the card content can read and change state
 * that the caller owns. The LazyItemScope receiver is not used.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class RecordItemCard(
    private val items: List<JSONObject>,
    private val kind: MutableState<String>,
    private val book: DeskBook,
    private val editRecord: MutableState<JSONObject?>,
    private val recordForm: MutableState<String?>,
    private val removal: MutableState<Pair<String, JSONObject>?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must cover every index the list asks for; an index past its end throws.
        val item = items[index]
        Card(Modifier.fillMaxWidth()) {
            recordCardContent(
                item,
                kind,
                book,
                editRecord,
                recordForm,
                removal
            )
        }
    }
}
