package store.tastyplay.aquariumledger

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.util.Collections
import java.util.WeakHashMap

/** The PRO panel of one screen: what PRO gives, its price, buying in the store and the privacy page. */
internal class ProController(private val activity: ComponentActivity) {
    fun show() {
        open += activity
        ProUi.revision++
    }

    fun close() {
        open -= activity
        ProUi.revision++
    }

    fun buy() = ProPurchase(activity).buy()

    fun privacy() = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.APP_PRIVACY_URL)))

    companion object {
        // Screens whose PRO panel is open; a destroyed screen drops out by itself.
        val open: MutableSet<ComponentActivity> = Collections.newSetFromMap(WeakHashMap())
    }
}
