/*
 * Renders the PRO offer as an alert dialog whose buttons call the given ProController's buy,
 * privacy and close, with buying enabled only while BuildConfig.COMMERCE_READY is true.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The PRO panel: what PRO gives and its price, buying in the store and the privacy page. */
@Composable
internal fun ProPanel(controller: ProController) {
    // Tapping outside and the close button both call close, which takes this screen out of
    // ProController.open, so ProShell stops drawing the panel.
    AlertDialog(
        onDismissRequest = controller::close,
        title = { Text(BuildConfig.PRO_NAME) },
        text = {
            Column {
                Text(BuildConfig.PRO_VALUE_LONG)
                // Price from BuildConfig with the rouble sign; ChartJobsTest looks for this text.
                Text("${BuildConfig.PRO_PRICE_RUB} ₽, разовая покупка", Modifier.padding(vertical = 10.dp), fontSize = 18.sp)
                TextButton(controller::privacy) { Text("Политика конфиденциальности") }
            }
        },
        confirmButton = { TextButton(controller::buy, enabled = BuildConfig.COMMERCE_READY) { Text("Купить") } },
        dismissButton = { TextButton(controller::close) { Text("Закрыть") } },
    )
}
