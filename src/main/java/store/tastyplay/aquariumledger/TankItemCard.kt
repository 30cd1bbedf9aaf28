/*
 * Renders one tank of a lazy list as a full-width card whose body comes from tankCardContent. The
 * tank is picked from items by index. The selected, tab, editTank, tankForm and removal state
 * holders and book are handed over as they are, so the card content can change the selection, tab,
 * edit form or pending removal that the caller owns. The LazyItemScope receiver is not used.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class TankItemCard(
    private val items: List<JSONObject>,
    private val selected: MutableState<String?>,
    private val tab: MutableIntState,
    private val book: DeskBook,
    private val editTank: MutableState<JSONObject?>,
    private val tankForm: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must cover every index the list asks for; an index past its end throws.
        val item = items[index]
        Card(Modifier.fillMaxWidth()) {
            tankCardContent(
                item,
                selected,
                tab,
                book,
                editTank,
                tankForm,
                removal
            )
        }
    }
}
