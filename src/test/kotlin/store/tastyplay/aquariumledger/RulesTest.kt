/*
 * Tests the pure rules without the screen: number parsing per metric, date and time formats,
 * whole-book validation messages, period filtering with the mean, and CSV quoting. Each refusal
 * case starts from a seed holding the built-in demo tank and changes one thing.
 */
package store.tastyplay.aquariumledger

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun numbersPerMetric() {
        // Spaces are trimmed and a comma is read as a point; 14.001 is over the pH bound.
        assertEquals(BigDecimal("7.25"), aquaNumber(" 7,25 ", "PH"))
        assertNull(aquaNumber("14.001", "PH"))
        // Temperature accepts negatives, but -100.5 and 200.5 fall outside its range.
        assertEquals(BigDecimal("-5"), aquaNumber("-5", "TEMP"))
        assertNull(aquaNumber("-100.5", "TEMP"))
        assertNull(aquaNumber("200.5", "TEMP"))
        assertNull(aquaNumber("-1", "NO3"))
        // TDS accepts one million exactly but not a thousandth more.
        assertEquals(BigDecimal("1000000"), aquaNumber("1000000", "TDS"))
        assertNull(aquaNumber("1000000.001", "TDS"))
        // Exponents, a trailing point and four decimals are all refused.
        assertNull(aquaNumber("1e3"))
        assertNull(aquaNumber("12."))
        assertNull(aquaNumber("1.2345"))
        assertEquals(BigDecimal.ZERO, aquaNumber("0"))
        // positive = true refuses zero, while 0,001 passes.
        assertNull(aquaNumber("0", positive = true))
        assertEquals(BigDecimal("0.001"), aquaNumber("0,001", positive = true))
    }

    @Test
    fun dateAndTimeForms() {
        assertEquals(LocalDate.of(2026, 2, 28), aquaDate("2026-02-28"))
        // An impossible day, missing zero padding, a signed year, 1899 and 2201 are all refused.
        listOf("2026-02-30", "2026-2-28", "+12026-01-01", "1899-12-31", "2201-01-01").forEach { assertNull(it, aquaDate(it)) }
        assertNotNull(aquaTime("23:59"))
        // Only HH:MM with hours 00 to 23 passes; a single-digit hour and seconds are refused.
        listOf("24:00", "9:05", "09:05:00").forEach { assertNull(it, aquaTime(it)) }
    }

    private fun book() = aquaSeed().put("tanks", JSONArray(listOf(builtinAquaDemo())))

    /**
     * Expects validateAquaBook to throw IllegalArgumentException on the changed book; a null
     * message skips the text check.
     */
    private fun refused(message: String?, change: (JSONObject) -> Unit) {
        val book = book().also(change)
        val error = assertThrows(IllegalArgumentException::class.java) { validateAquaBook(book) }
        if (message != null) assertEquals(message, error.message)
    }

    @Test
    fun bookRefusals() {
        validateAquaBook(book())
        // An unknown key and a missing one both give the structure error.
        refused("Неподдерживаемая структура копии") { it.put("extra", 1) }
        refused("Неподдерживаемая структура копии") { tanks(it)[0].remove("note") }
        refused("Идентификаторы повторяются") { tanks(it)[0].readings()[1].put("id", tanks(it)[0].readings()[0].getString("id")) }
        refused("Это не копия дневника аквариума") { it.put("app", "other.app") }
        refused("Это не копия дневника аквариума") { it.put("schema", 2) }
        // A water change with litres "0" or empty is refused.
        refused(null) { tanks(it)[0].events().first { e -> e["kind"] == "WATER" }.put("litres", "0") }
        refused(null) { tanks(it)[0].events().first { e -> e["kind"] == "WATER" }.put("litres", "") }
        // 31 tanks exceed the limit of 30.
        refused("До 30 аквариумов") { it.put("tanks", JSONArray((1..31).map { n -> newAquaTank("Т$n", BigDecimal.TEN, 0, "") })) }
    }

    @Test
    fun periodBoundsAndMean() {
        val today = LocalDate.of(2026, 3, 31)
        val rows = listOf(31, 30, 29, 0).map { ago -> newAquaReading("PH", today.minusDays(ago.toLong()).toString(), "10:00", BigDecimal.ONE, "") }
        // Period 30 on March 31 keeps dates from March 2: 29 days ago is in, while 30 and 31 days
        // ago are out.
        assertEquals(listOf("2026-03-02", "2026-03-31"), aquaFiltered(rows, 30, today).map { it.getString("date") })
        // Period 0 keeps every reading.
        assertEquals(4, aquaFiltered(rows, 0, today).size)
        // A date after today is dropped, even in a one-day period.
        assertEquals(listOf("2026-03-31"), aquaFiltered(rows + newAquaReading("PH", "2026-04-01", "10:00", BigDecimal.ONE, ""), 1, today).map { it.getString("date") })
        val values = listOf("10", "15", "12").map { newAquaReading("NO3", "2026-03-01", "10:00", BigDecimal(it), "") }
        // (10 + 15 + 12) / 3 = 12.333…, kept to three decimals; 2 / 3 gives 0.667.
        assertEquals(BigDecimal("12.333"), aquaMean(values))
        assertEquals(BigDecimal("0.667"), aquaMean(listOf("0", "1", "1").map { newAquaReading("NO3", "2026-03-01", "10:00", BigDecimal(it), "") }))
        assertNull(aquaMean(emptyList()))
    }

    @Test
    fun csvQuotingAndFormulaGuard() {
        val text = deskCsv(listOf(listOf("a;b", "say \"hi\"", "=SUM(A1)", "-12,5", "+cmd", "@x", "line\nbreak"))).toString(Charsets.UTF_8)
        // A byte-order mark comes first, every field is quoted with inner quotes doubled, and the
        // row ends with CRLF. Cells starting with =, + or @ get a leading apostrophe, while -12,5
        // stays as it is.
        assertEquals("\uFEFF\"a;b\";\"say \"\"hi\"\"\";\"'=SUM(A1)\";\"-12,5\";\"'+cmd\";\"'@x\";\"line\nbreak\"\r\n", text)
    }
}
