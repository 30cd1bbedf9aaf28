// Stand-in for the store's purchase check (no store runs here): PRO is never bought, and buying only hands over to the store's page.
package store.tastyplay.aquariumledger

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity

internal class ProPurchase(private val activity: ComponentActivity) {
    fun active(): Boolean = paidInTests

    fun buy() = activity.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("${BuildConfig.COMMERCE_URL}?product=${BuildConfig.PRO_PRODUCT}"))
    )

    companion object {
        // Only test code sets this; the app never does.
        internal var paidInTests = false
    }
}
