/*
 * Saves PDF reports through the picker and reads them back with PDFBox. The demo report needs no
 * PRO and fits on one page. A restored tank of 120 readings needs PRO, and its 90-day nitrate
 * report then spans several pages. The tests run with Robolectric's native graphics.
 */
package store.tastyplay.aquariumledger

import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfJobsTest : ScreenTest() {
    private fun savedPdf(name: String): Pair<Int, String> {
        // Files are kept under target/pdf, and the folder is created first; the text stripper
        // returns the text of every page.
        val file = File("target/pdf/$name").apply { parentFile!!.mkdirs() }
        answerPicker(file)
        return Loader.loadPDF(file).use { it.numberOfPages to PDFTextStripper().getText(it) }
    }

    @Test
    fun demoReport() {
        tap("Копия")
        tap("Пример отчёта PDF · DEMO")
        val (pages, text) = savedPdf("demo.pdf")
        assertEquals(1, pages)
        listOf("Аквариум: вода и уход · DEMO", "Вымышленный пример отчёта DEMO", "DEMO · травник 120 л", "Динамика: pH · pH",
            "Замеров 3 · минимум 6,9 · максимум 7,1", "История измерений", "2026-10-16 18:10 · Температура: 25,2 °C", "События ухода")
            .forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun ownTankReportNeedsProThenSpansPages() {
        val today = LocalDate.now()
        // Even indexes are nitrate and odd ones pH, one reading per day back from today, with
        // values 5 to 11 cycling as 5 + index mod 7.
        val tank = newAquaTank("Гостиная", BigDecimal("60"), 7, "").put("readings", JSONArray((0 until 120).map {
            newAquaReading(if (it % 2 == 0) "NO3" else "PH", today.minusDays(it.toLong()).toString(), "09:30", BigDecimal(5 + it % 7), "замер $it")
        }))
        tap("Копия")
        tap("Восстановить копию")
        answerPicker(File.createTempFile("copy", ".json").apply { writeText(aquaSeed().put("tanks", JSONArray(listOf(tank))).toString()) })
        waitFor("В копии аквариумов: 1.")
        tapInDialog("Восстановить")
        tap("График")
        choose("Параметр: pH · pH", "Нитрат · мг/л")
        tap("90 дней")
        tap("Отчёт аквариума PDF · PRO")
        // Own-tank report without PRO: toast and panel, and no picker is started.
        assertEquals("Отчёт своего аквариума — функция PRO", ShadowToast.getTextOfLatestToast())
        node(BuildConfig.PRO_VALUE_LONG).assertExists()
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
        tapInDialog("Закрыть")

        ProPurchase.paidInTests = true
        tap("Отчёт аквариума PDF · PRO")
        val (pages, text) = savedPdf("own.pdf")
        assertTrue("$pages pages", pages > 2)
        // A 90-day period keeps readings 0 to 89 days old, so nitrate at even days 0 to 88 gives
        // 45 readings, the last noted "замер 88".
        listOf("Журнал аквариума", "Гостиная", "Период: последние 90 дней по местной дате", "Динамика: Нитрат · мг/л", "Замеров 45 ·", "замер 88")
            .forEach { assertTrue(it, text.contains(it)) }
        // Index 90 is nitrate but 90 days old, one day past the period, so its note must not
        // appear.
        assertTrue(!text.contains("замер 90"))
    }
}
