/*
 * Checks that a fresh start shows the header, the four tabs and the new-tank and demo buttons, all
 * visible without scrolling.
 */
package store.tastyplay.aquariumledger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreenShowsHeaderTabsAndTanks() {
        // assertIsDisplayed, unlike assertExists, fails when the node lies off the screen.
        rule.onNodeWithText("Аквариум: вода и уход").assertIsDisplayed()
        listOf("Аквариумы", "Записи", "График", "Копия").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Новый аквариум").assertIsDisplayed()
        rule.onNodeWithText("Добавить пример DEMO").assertIsDisplayed()
    }
}
