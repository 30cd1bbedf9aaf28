/*
 * Adds, edits and deletes a reading and an event of one tank through the records tab. After each
 * step it checks the form's refusals, the card text and the stored JSON of the single tank.
 */
package store.tastyplay.aquariumledger

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordJobsTest : ScreenTest() {
    /**
     * Reads the tank's array of this kind, readings or events, from the stored file as a list of
     * objects.
     */
    private fun records(kind: String): List<JSONObject> = objects(tanks(diary()).single().getJSONArray(kind))

    @Test
    fun readingsAddEditDelete() {
        addTank("Гостиная")
        tap("Записи")
        tap("Добавить замер")
        // February 30 does not exist, so the form refuses it with the shared message.
        type("Дата ГГГГ-ММ-ДД", "2026-02-30")
        type("Время ЧЧ:ММ", "18:05")
        type("Значение, pH", "7,2")
        tapInDialog("Сохранить")
        node("Проверьте дату, время и числовое значение.").assertExists()
        type("Дата ГГГГ-ММ-ДД", "2026-03-01")
        // A pH of 15 is out of range, so the same message comes back.
        type("Значение, pH", "15")
        tapInDialog("Сохранить")
        node("Проверьте дату, время и числовое значение.").assertExists()
        type("Значение, pH", "7,2")
        tapInDialog("Сохранить")
        node("pH: 7,2 pH").assertExists()
        node("2026-03-01 18:05").assertExists()

        tap("Изменить")
        choose("Параметр: pH · pH", "Нитрат · мг/л")
        // Typed with a point, stored as the string 12.5 under the code NO3, and shown with a
        // comma.
        type("Значение, мг/л", "12.5")
        tapInDialog("Сохранить")
        node("Нитрат: 12,5 мг/л").assertExists()
        assertEquals(listOf("NO3", "12.5"), records("readings").single().let { listOf(it["metric"], it["value"]) })

        tap("Удалить")
        node("Запись будет удалена из дневника.").assertExists()
        tapInDialog("Удалить")
        node("Записей пока нет.").assertExists()
        assertEquals(0, records("readings").size)
    }

    @Test
    fun eventsAddEditDelete() {
        addTank("Гостиная")
        tap("Записи")
        tap("События")
        tap("Добавить событие")
        type("Дата ГГГГ-ММ-ДД", LocalDate.now().toString())
        // Zero litres for a water change is refused.
        type("Подменено воды, л", "0")
        tapInDialog("Сохранить")
        node("Проверьте дату").assertExists()
        type("Подменено воды, л", "25,5")
        type("Примечание", "треть объёма")
        tapInDialog("Сохранить")
        node("Подмена воды").assertExists()
        node("${LocalDate.now()} · 25,5 л").assertExists()
        node("треть объёма").assertExists()

        tap("Изменить")
        // Switching to feeding hides the litres field, and the stored litres become an empty
        // string.
        choose("Событие: Подмена воды", "Кормление")
        node("Подменено воды, л").assertDoesNotExist()
        tapInDialog("Сохранить")
        node("Кормление").assertExists()
        assertEquals(listOf("FEED", ""), records("events").single().let { listOf(it["kind"], it["litres"]) })

        tap("Удалить")
        tapInDialog("Удалить")
        assertEquals(0, records("events").size)
    }
}
