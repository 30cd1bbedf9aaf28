/*
 * Holds two shared composable labels, "Save" and "Cancel"; each uses a RowScope receiver, so it
 * can fill row-based slots such as Button content.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDeskKit {
  internal val `lambda$753072176`: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal val `lambda$-864368274`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
