/*
 * Launches MainActivity over a stored diary that parses as JSON but that the book refuses. It
 * checks that the screen reports the error and that the new-tank and demo buttons are disabled. It
 * also checks that the file is left unchanged.
 */
package store.tastyplay.aquariumledger

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockedDiaryTest {
    /**
     * An empty rule, because the test writes the file first and only then launches the activity
     * itself.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun unreadableDiaryLocksEditingAndStays() {
        val file = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "desk-book.json")
        file.writeText("{\"app\":\"other\"}")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Дневник не прочитан", substring = true).assertExists()
            rule.onNodeWithText("Новый аквариум").assertIsNotEnabled()
            rule.onNodeWithText("Добавить пример DEMO").assertIsNotEnabled()
        }
        assertEquals("{\"app\":\"other\"}", file.readText())
    }
}
