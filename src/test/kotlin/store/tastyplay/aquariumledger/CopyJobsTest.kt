/*
 * Checks the copy tab's JSON save and restore, and that the diary outlives a recreated activity.
 * Each check compares the stored desk-book.json with what the screen shows.
 */
package store.tastyplay.aquariumledger

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class CopyJobsTest : ScreenTest() {
    @Test
    fun jsonCopyIsTheWholeDiary() {
        tap("Добавить пример DEMO")
        tap("Копия")
        tap("Сохранить JSON-копию")
        val file = File.createTempFile("copy", ".json")
        assertEquals("aquarium-copy.json", answerPicker(file).getStringExtra(Intent.EXTRA_TITLE))
        // Both sides are reparsed and printed compactly, so the saved copy must match the stored
        // diary key for key.
        assertEquals(diary().toString(), JSONObject(file.readText()).toString())
    }

    @Test
    fun restoreReplacesDiaryAndRefusesOtherFiles() {
        addTank("Старый")
        val copy = aquaSeed().put("tanks", org.json.JSONArray(listOf(builtinAquaDemo(), newAquaTank("Новый", 50.toBigDecimal(), 0, ""))))
        tap("Копия")
        tap("Восстановить копию")
        // A document with only a tanks key is refused, and the old tank stays in the diary.
        val picker = answerPicker(File.createTempFile("not-a-copy", ".json").apply { writeText("{\"tanks\":[]}") })
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        waitFor("Неподдерживаемая структура копии")
        assertEquals("Старый", tanks(diary()).single().getString("name"))

        tap("Восстановить копию")
        answerPicker(File.createTempFile("copy", ".json").apply { writeText(copy.toString()) })
        // Restore first reports the tank count of the copy and waits for confirmation.
        waitFor("В копии аквариумов: 2.")
        tapInDialog("Восстановить")
        node("Копия восстановлена").assertExists()
        assertEquals(copy.toString(), diary().toString())
        tap("Аквариумы")
        node("Новый").assertExists()
        node("Старый").assertDoesNotExist()
    }

    @Test
    fun diarySurvivesRestart() {
        addTank("Гостиная")
        // Recreating rebuilds the activity, so the tank can only come back from the stored file.
        rule.activityRule.scenario.recreate()
        node("Гостиная").assertExists()
    }
}
