/*
 * Keeps composable content blocks as object-level values, so each one is created only once per
 * process. One block wraps AquaApp inside ProShell. The rest supply Russian button labels and
 * notices for empty lazy lists. Callers pass these values into content slots.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
  internal val `lambda$-819112350`: @Composable () -> Unit = {
    AquaApp()
  }

  /**
   * Reuses `lambda$-819112350` as ProShell's content, so ProShell renders AquaApp. Object
   * properties initialize top to bottom, so that value must stay declared above this one.
   */
  internal val `lambda$1944984402`: @Composable () -> Unit = {
    ProShell(
        content = `lambda$-819112350`
    )
  }

  /**
   * This label reads "Add DEMO example".
   */
  internal val `lambda$1914968044`: @Composable RowScope.() -> Unit = {
    Text(text = "Добавить пример DEMO")
  }

  internal val `lambda$1975373194`: @Composable RowScope.() -> Unit = {
    Text(text = "Записи")
  }

  internal val `lambda$-1002240717`: @Composable RowScope.() -> Unit = {
    Text(text = "График")
  }

  internal val `lambda$-50639373`: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить")
  }

  internal val `lambda$-1089388708`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  /**
   * The LazyItemScope receiver lets this notice be emitted as a lazy list item. It tells the user
   * to create an aquarium or add DEMO, and notes that no network accounts or sensor access are
   * needed.
   */
  internal val `lambda$-1168771691`: @Composable LazyItemScope.() -> Unit = {
    DeskNotice(
        text = "Создайте аквариум или добавьте DEMO. Сетевые аккаунты и доступ к датчикам не нужны."
    )
  }

  internal val `lambda$509481837`: @Composable RowScope.() -> Unit = {
    Text(text = "Замеры")
  }

  internal val `lambda$992922148`: @Composable RowScope.() -> Unit = {
    Text(text = "События")
  }

  internal val `lambda$-2119391871`: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить")
  }

  internal val `lambda$1136826090`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  /**
   * This list item says there are no records of this type yet.
   */
  internal val `lambda$14350028`: @Composable LazyItemScope.() -> Unit = {
    DeskNotice(text = "Пока нет записей этого типа.")
  }

  /**
   * Repeated labels such as "Delete" and "Cancel" are separate values, so editing one leaves the
   * others unchanged.
   */
  internal val `lambda$-1462221607`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val `lambda$-1035667109`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$1369300637`: @Composable RowScope.() -> Unit = {
    Text(text = "Заменить")
  }

  internal val `lambda$-1479085793`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * This block has no receiver, so it fits plain composable slots. It asks whether to replace the
   * diary.
   */
  internal val `lambda$-1448563740`: @Composable () -> Unit = {
    Text(text = "Заменить дневник?")
  }
}
