package store.tastyplay.aquariumledger

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

/**
 * Точка доступа к PRO: контроллеры покупки по одному на экран.
 */
internal object ProUi {
    var revision by mutableIntStateOf(0)

    /* Контроллер на экран. */
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // Keeps the first controller for an activity; a repeated install does not replace it.
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    /* На уничтожение экрана — забыть его контроллер. */
    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    /* Показать PRO через контроллер экрана, если он установлен. */
    fun show(activity: ComponentActivity) {
        // Does nothing if install was never called for this activity or release already ran.
        controllers[activity]?.show()
    }

    /* Выполнить action при активном PRO, иначе тост и показ PRO. */
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        // PRO status is read fresh from a new ProPurchase on each call, not cached in this object.
        if (ProPurchase(activity).active()) action()
        else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            // Shows PRO for this activity only if install was called for it; otherwise only the
            // toast appears.
            show(activity)
        }
    }
}
