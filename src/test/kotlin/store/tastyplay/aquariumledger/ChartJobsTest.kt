/*
 * Checks the chart tab and the PRO-gated exports through the screen. Each test first builds one
 * tank with three pH readings and one water change. It then reads the summary line, the CSV file
 * or the PRO panel. ProPurchase.paidInTests switches the paid state on, and ScreenTest clears it
 * after each test.
 */
package store.tastyplay.aquariumledger

import android.content.Intent
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChartJobsTest : ScreenTest() {
    /**
     * Only the date and the value are typed; the other fields of the reading form stay as the form
     * shows them.
     */
    private fun reading(date: LocalDate, value: String) {
        tap("Добавить замер")
        type("Дата ГГГГ-ММ-ДД", date.toString())
        type("Значение, pH", value)
        tapInDialog("Сохранить")
    }

    private fun tankWithHistory() {
        addTank("Гостиная")
        tap("Записи")
        // Readings 60, 5 and 0 days old, so a 30-day period keeps only the last two.
        reading(LocalDate.now().minusDays(60), "6,5")
        reading(LocalDate.now().minusDays(5), "7")
        reading(LocalDate.now(), "7,25")
        tap("События")
        tap("Добавить событие")
        type("Подменено воды, л", "10")
        tapInDialog("Сохранить")
        tap("График")
    }

    @Test
    fun chartPeriodsAndSummary() {
        tankWithHistory()
        // The mean of 6.5, 7 and 7.25 is 20.75 / 3 = 6.9166…, shown with three decimals and a
        // decimal comma as 6,917.
        node("Замеров 3. Мин. 6,5 · макс. 7,25 · среднее 6,917 pH").assertExists()
        tap("30 дней")
        // Within 30 days only 7 and 7.25 remain, with mean 14.25 / 2 = 7.125.
        node("Замеров 2. Мин. 7 · макс. 7,25 · среднее 7,125 pH").assertExists()
        tap("90 дней")
        node("Замеров 3.").assertExists()
        // No temperature reading was ever added, so the chosen metric has no points in the period.
        choose("Параметр: pH · pH", "Температура · °C")
        node("Нет замеров этого параметра в выбранном периоде.").assertExists()
    }

    @Test
    fun csvWithoutProShowsPanelAndSavesNothing() {
        tankWithHistory()
        tap("История замеров CSV · PRO")
        // Without PRO the tap only shows a toast and the panel; no save picker is started.
        assertEquals("Отчёт своего аквариума — функция PRO", ShadowToast.getTextOfLatestToast())
        node(BuildConfig.PRO_VALUE_LONG).assertExists()
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
    }

    @Test
    fun csvWithProHoldsReadingsThenEvents() {
        tankWithHistory()
        ProPurchase.paidInTests = true
        tap("История замеров CSV · PRO")
        val file = File.createTempFile("history", ".csv")
        val picker = answerPicker(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("aquarium-history.csv", picker.getStringExtra(Intent.EXTRA_TITLE))
        // The file starts with a byte-order mark and separates rows with CRLF. A header plus three
        // readings and one event give 5 rows, and events come after readings.
        val rows = file.readText().removePrefix("\uFEFF").trimEnd().split("\r\n")
        assertEquals(5, rows.size)
        assertEquals(listOf("\"ЗАМЕР\"", "\"ЗАМЕР\"", "\"ЗАМЕР\"", "\"СОБЫТИЕ\""), rows.drop(1).map { it.split(";")[1] })
        assertEquals("\"Гостиная\";\"СОБЫТИЕ\";\"${LocalDate.now()}\";\"\";\"Подмена воды\";\"10\";\"л\";\"\"", rows[4])
    }

    @Test
    fun proPanelShowsOfferAndBuyingLeavesItUnpaid() {
        tankWithHistory()
        tap("Отчёт аквариума PDF · PRO")
        node(BuildConfig.PRO_VALUE_LONG).assertExists()
        node("${BuildConfig.PRO_PRICE_RUB} ₽").assertExists()
        tapInDialog("Купить")
        val store = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(true, store.dataString!!.startsWith(BuildConfig.COMMERCE_URL))
        // Buying only opens the store link in a view intent, so the purchase stays inactive.
        assertFalse(ProPurchase(rule.activity).active())
        tapInDialog("Закрыть")
        node(BuildConfig.PRO_VALUE_LONG).assertDoesNotExist()
    }
}
