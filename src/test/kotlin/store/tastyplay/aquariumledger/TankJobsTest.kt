/*
 * Creates, edits, deletes and selects tanks through the screen, and checks the water-change line
 * under each card. Each form error is matched by a prefix of its single shared message, and the
 * stored tank is read back from the file.
 */
package store.tastyplay.aquariumledger

import androidx.compose.ui.test.assertIsNotEnabled
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class TankJobsTest : ScreenTest() {
    @Test
    fun createRefusesBadInputThenSaves() {
        tap("Новый аквариум")
        type("Объём, л", "60")
        tapInDialog("Сохранить")
        // With the name missing, one message states every rule at once.
        node("Введите название, объём больше нуля и интервал 0–3650 дней.").assertExists()
        type("Название", "Гостиная")
        // Zero volume gives the same message, found here by its prefix.
        type("Объём, л", "0")
        tapInDialog("Сохранить")
        node("Введите название").assertExists()
        type("Объём, л", "60,5")
        // 4000 days is beyond the 0–3650 range.
        type("Подмена через дней", "4000")
        tapInDialog("Сохранить")
        node("Введите название").assertExists()
        type("Подмена через дней", "7")
        type("Примечание", "креветки")
        tapInDialog("Сохранить")
        node("Введите название").assertDoesNotExist()
        node("60,5 л · замеров 0 · событий 0").assertExists()
        node("Добавьте первую подмену для расчёта даты").assertExists()
        val tank = tanks(diary()).single()
        // Volume is stored as the string 60.5 and the interval as an integer.
        assertEquals(listOf("Гостиная", "60.5", 7, "креветки"), listOf(tank["name"], tank["litres"], tank["intervalDays"], tank["note"]))
    }

    @Test
    fun editAndDeleteFromCard() {
        tap("Добавить пример DEMO")
        tap("Изменить")
        type("Название", "Кухня")
        tapInDialog("Сохранить")
        node("Кухня").assertExists()
        node("DEMO · травник").assertDoesNotExist()
        tap("Удалить")
        // The demo tank holds 7 readings and 2 events.
        node("Будут удалены карточка, 7 замеров и 2 событий.").assertExists()
        tapInDialog("Удалить")
        node("Кухня").assertDoesNotExist()
        assertEquals(0, tanks(diary()).size)
    }

    @Test
    fun demoAddsOnce() {
        tap("Добавить пример DEMO")
        node("Добавлен вымышленный пример DEMO.").assertExists()
        node("DEMO · травник 120 л").assertExists()
        node("120 л · замеров 7 · событий 2").assertExists()
        // Once the demo tank exists, its button is disabled.
        node("Добавить пример DEMO").assertIsNotEnabled()
    }

    @Test
    fun chooseTankFromCardAndMenus() {
        addTank("Первый")
        addTank("Второй")
        // Index 1 skips the tab of the same name and opens the first tank's records.
        tap("Записи", 1)
        node("Аквариум: Первый").assertExists()
        choose("Аквариум: Первый", "Второй")
        node("Аквариум: Второй").assertExists()
        tap("Аквариумы")
        tap("График", 1)
        node("Аквариум: Первый").assertExists()
        node("Параметр: pH · pH").assertExists()
        choose("Аквариум: Первый", "Второй")
        node("Аквариум: Второй").assertExists()
    }

    @Test
    fun nextWaterChangeLine() {
        // An interval of 0 means no plan, so no date is shown.
        addTank("Без плана", days = "0")
        node("Период подмены не задан").assertExists()
        tap("Изменить")
        type("Подмена через дней", "7")
        tapInDialog("Сохранить")
        node("Добавьте первую подмену для расчёта даты").assertExists()
        tap("Записи")
        tap("События")
        tap("Добавить событие")
        val date = LocalDate.now().minusDays(10)
        type("Дата ГГГГ-ММ-ДД", date.toString())
        type("Подменено воды, л", "20")
        tapInDialog("Сохранить")
        tap("Аквариумы")
        // The last change was 10 days ago and the interval is 7, so the due date was 3 days ago
        // and the line marks it overdue.
        node("Следующая подмена по вашему плану: ${date.plusDays(7)} · срок прошёл").assertExists()
    }
}
