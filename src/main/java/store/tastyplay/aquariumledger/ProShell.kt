package store.tastyplay.aquariumledger

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Draws the app and, above it, the PRO panel while one is open for this screen; follows ProUi.revision. */
@Composable
internal fun ProShell(content: @Composable () -> Unit) {
    content()
    val activity = LocalContext.current as ComponentActivity
    if (ProUi.revision >= 0 && activity in ProController.open) ProPanel(ProController(activity))
}
