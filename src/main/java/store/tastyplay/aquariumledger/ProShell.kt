package store.tastyplay.aquariumledger

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Draws the app and, above it, the PRO panel while one is open for this screen. */
@Composable
internal fun ProShell(content: @Composable () -> Unit) {
    content()
    val activity = LocalContext.current as ComponentActivity
    if (ProUi.revision >= 0 && activity in ProController.open) {
        val controller = ProController(activity)
        AlertDialog(
            onDismissRequest = controller::close,
            title = { Text(BuildConfig.PRO_NAME) },
            text = {
                Column {
                    Text(BuildConfig.PRO_VALUE_LONG)
                    Text("Цена: ${BuildConfig.PRO_PRICE_RUB} ₽, разовая покупка")
                    TextButton(controller::privacy) { Text("Политика конфиденциальности") }
                }
            },
            confirmButton = { TextButton(controller::buy, enabled = BuildConfig.COMMERCE_READY) { Text("Купить") } },
            dismissButton = { TextButton(controller::close) { Text("Закрыть") } },
        )
    }
}
