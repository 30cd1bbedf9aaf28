/*
 * Keeps an aquarium log as one JSON book: a root object with app, schema and tanks, where each
 * tank holds its own readings and events arrays. The builders make rows with ids from deskId and
 * store numbers as plain strings, and aquaReplace swaps a row by id or appends it.
 * validateAquaBook walks a whole book key by key and throws on the first rule it breaks.
 * aquaFiltered, aquaSeries, aquaMean, aquaX and aquaNextWater read the stored strings back for
 * lists, charts and reminders, and aquaCsv turns one tank into table rows passed to deskCsv.
 */
package store.tastyplay.aquariumledger

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

const val AQUA_APP = "store.tastyplay.aquariumledger"

/**
 * Throws NoSuchElementException for a code not in aquaMetrics, so only known metric codes may
 * reach it.
 */
fun aquaMetric(code: String) = aquaMetrics.first { it.code == code }

val aquaMetrics = listOf(
    AquaMetric("PH", "pH", "pH"),
    AquaMetric("TEMP", "Температура", "°C"),
    AquaMetric("NH3", "Аммиак/аммоний", "мг/л"),
    AquaMetric("NO2", "Нитрит", "мг/л"),
    AquaMetric("NO3", "Нитрат", "мг/л"),
    AquaMetric("GH", "Общая жёсткость", "°dGH"),
    AquaMetric("KH", "Карбонатная жёсткость", "°dKH"),
    AquaMetric("TDS", "TDS", "ppm"),
    AquaMetric("SAL", "Солёность", "ppt")
)

/**
 * A linked map iterates in this insertion order; its keys are the kind codes stored in events and
 * checked by validateAquaBook.
 */
val aquaEvents = linkedMapOf(
    "WATER" to "Подмена воды",
    "FEED" to "Кормление",
    "FILTER" to "Фильтр",
    "CARE" to "Обслуживание",
    "NOTE" to "Наблюдение"
)

/**
 * Reads every index as an object, so an element that is not an object makes getJSONObject throw.
 */
fun JSONArray.objects() = (0 until length()).map(this::getJSONObject)

fun JSONObject.tanks() = getJSONArray("tanks").objects()

fun JSONObject.readings() = getJSONArray("readings").objects()

fun JSONObject.events() = getJSONArray("events").objects()

/**
 * Serialises and reparses, giving a separate object whose nested arrays are not shared with the
 * original.
 */
fun JSONObject.fresh() = JSONObject(toString())

// The same lists called with the object as argument, as the screens do.
@JvmName("objectsOf")
fun objects(array: JSONArray) = array.objects()

@JvmName("tanksOf")
fun tanks(book: JSONObject) = book.tanks()

@JvmName("freshOf")
fun fresh(row: JSONObject) = row.fresh()

/**
 * An empty book with exactly the three top-level keys that validateAquaBook accepts.
 */
fun aquaSeed() = JSONObject()
    .put("app", AQUA_APP)
    .put("schema", 1)
    .put("tanks", JSONArray())

/**
 * Accepts a comma or a point as separator, so " 7,25 " becomes 7.25, and returns null rather than
 * throwing on any mismatch.
 */
fun aquaNumber(input: String, metric: String? = null, positive: Boolean = false): BigDecimal? {
    val value = input.trim().replace(',', '.')
    // Up to seven integer digits and three decimals; "7.1234" fails here.
    if (!Regex("-?\\d{1,7}(\\.\\d{1,3})?").matches(value)) return null
    val decimal = value.toBigDecimalOrNull() ?: return null
    // Negatives pass the regex, but only TEMP has a negative minimum, so "-1" for NO3 yields null.
    // With positive set, zero is rejected as well.
    val min = if (metric == "TEMP") BigDecimal("-100") else BigDecimal.ZERO
    val max = when (metric) { "PH" -> BigDecimal("14"); "TEMP" -> BigDecimal("200"); else -> BigDecimal("1000000") }
    return decimal.takeIf { it >= min && it <= max && (!positive || it > BigDecimal.ZERO) }
}

/**
 * Checks the strict yyyy-MM-dd shape first, then LocalDate.parse rejects impossible days; any
 * failure, including a year outside 1900..2200, becomes null.
 */
fun aquaDate(value: String) = runCatching {
    require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(value))
    LocalDate.parse(value).also { require(it.year in 1900..2200) }
}.getOrNull()

/**
 * Needs a two-digit hour and minute; LocalTime.parse rejects values such as 24:00, which then map
 * to null.
 */
fun aquaTime(value: String) = runCatching {
    require(Regex("\\d{2}:\\d{2}").matches(value))
    LocalTime.parse(value)
}.getOrNull()

/**
 * stripTrailingZeros turns 120.50 into 120.5, and toPlainString keeps 100 from printing as 1E+2.
 */
fun aquaPlain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

fun aquaDisplay(value: BigDecimal): String = aquaPlain(value).replace('.', ',')

fun aquaRowId(row: JSONObject) = row.getString("id")

/**
 * Replaces each row whose id matches value, or appends value at the end when none matches, and
 * returns a new array.
 */
fun aquaReplace(rows: List<JSONObject>, value: JSONObject): JSONArray =
    JSONArray(rows.map { if (aquaRowId(it) == aquaRowId(value)) value else it }.let { if (rows.any { row -> aquaRowId(row) == aquaRowId(value) }) it else it + value })

fun newAquaTank(name: String, volume: BigDecimal, interval: Int, note: String) = JSONObject()
    .put("id", deskId())
    .put("name", name.trim())
    .put("litres", aquaPlain(volume))
    .put("intervalDays", interval)
    .put("note", note.trim())
    .put("readings", JSONArray())
    .put("events", JSONArray())

fun newAquaReading(metric: String, date: String, time: String, value: BigDecimal, note: String) = JSONObject()
    .put("id", deskId())
    .put("metric", metric)
    .put("date", date)
    .put("time", time)
    .put("value", aquaPlain(value))
    .put("note", note.trim())

/**
 * A null litres is stored as an empty string, which is what validateAquaBook requires for every
 * kind other than WATER.
 */
fun newAquaEvent(kind: String, date: String, litres: BigDecimal?, note: String) = JSONObject()
    .put("id", deskId())
    .put("kind", kind)
    .put("date", date)
    .put("litres", litres?.let(::aquaPlain).orEmpty())
    .put("note", note.trim())

/**
 * Set equality means that a missing key and an extra key both fail.
 */
private fun JSONObject.checkKeys(expected: Set<String>) {
    val actual = keys().asSequence().toSet()
    require(actual == expected) { "Неподдерживаемая структура копии" }
}

/**
 * Rejects values that are not strings, such as numbers, so litres, value and the other fields must
 * stay stored as strings.
 */
private fun JSONObject.checkText(key: String, maxLength: Int = 120, allowBlank: Boolean = true): String {
    val value = get(key)
    require(value is String && value.length <= maxLength && (allowBlank || value.isNotBlank())) { "Проверьте поле $key" }
    return value
}

// Every id in the book, tanks and their rows alike, must be unique.
private fun HashSet<String>.checkIdentity(obj: JSONObject) {
    require(add(obj.checkText("id", 80, false))) { "Идентификаторы повторяются" }
}

/**
 * Returns nothing on success and throws IllegalArgumentException on the first violation. It allows
 * at most 30 tanks, and 500 readings plus 500 events per tank.
 */
fun validateAquaBook(book: JSONObject) {
    val ids = HashSet<String>()
    book.checkKeys(setOf("app", "schema", "tanks"))
    // schema must be an Int, so a book whose schema is 1.0 or "1" is rejected.
    require(book["app"] == AQUA_APP && book["schema"] is Int && book.getInt("schema") == 1) { "Это не копия дневника аквариума" }
    val rawTanks = book.tanks()
    require(rawTanks.size <= 30) { "До 30 аквариумов" }
    rawTanks.forEach { tank ->
        tank.checkKeys(setOf("id", "name", "litres", "intervalDays", "note", "readings", "events"))
        ids.checkIdentity(tank)
        tank.checkText("name", allowBlank = false)
        tank.checkText("note", 1200)
        require(aquaNumber(tank.checkText("litres"), positive = true) != null) { "Неверный объём" }
        // This require has no message, so a failure carries the default require text.
        require(tank["intervalDays"] is Int && tank.getInt("intervalDays") in 0..3650)
        require(tank.readings().size <= 500 && tank.events().size <= 500) { "До 500 замеров и 500 событий на аквариум" }
        tank.readings().forEach {
            it.checkKeys(setOf("id", "metric", "date", "time", "value", "note"))
            ids.checkIdentity(it)
            val metric = it.checkText("metric"); require(aquaMetrics.any { item -> item.code == metric })
            require(aquaDate(it.checkText("date")) != null && aquaTime(it.checkText("time")) != null)
            // Each value is checked against its own metric's range, so 15 fails for PH but passes
            // for NO3.
            require(aquaNumber(it.checkText("value"), metric) != null) { "Проверьте значение и единицу" }
            it.checkText("note", 1200)
        }
        tank.events().forEach {
            it.checkKeys(setOf("id", "kind", "date", "litres", "note"))
            ids.checkIdentity(it)
            val kind = it.checkText("kind"); require(kind in aquaEvents && aquaDate(it.checkText("date")) != null)
            val litres = it.checkText("litres")
            // WATER events need a positive litres amount; every other kind must have litres empty.
            require(if (kind == "WATER") aquaNumber(litres, positive = true) != null else litres.isEmpty())
            it.checkText("note", 1200)
        }
    }
}

// days == 0 keeps every row; otherwise only the last `days` days up to today.
fun aquaFiltered(rows: List<JSONObject>, days: Int, today: LocalDate = LocalDate.now()) =
    rows.filter { days == 0 || LocalDate.parse(it.getString("date")) in today.minusDays((days - 1).toLong())..today }
        .sortedWith(compareBy<JSONObject> { it.getString("date") }.thenBy { it.optString("time") }.thenBy { it.getString("id") })

/**
 * Filters by the date window before the metric, so days = 7 keeps readings from today and the six
 * days before it (minusDays(6)).
 */
fun aquaSeries(tank: JSONObject, metric: String, days: Int) =
    aquaFiltered(tank.readings(), days).filter { it.getString("metric") == metric }

// Minutes since the epoch, used as the chart's x coordinate.
fun aquaX(row: JSONObject): Long {
    // For epoch day 1 at 18:05 the result is 1440 + 1080 + 5 = 2525.
    val day = LocalDate.parse(row.getString("date")).toEpochDay()
    val time = LocalTime.parse(row.getString("time"))
    return day * 1440L + time.hour * 60L + time.minute
}

/**
 * Sums the string values and divides with scale 3 and HALF_UP: 7.0, 6.9 and 7.1 give 21.0 / 3 =
 * 7.000. Empty input returns null instead of dividing by zero.
 */
fun aquaMean(rows: List<JSONObject>): BigDecimal? = rows.takeIf { it.isNotEmpty() }?.map { BigDecimal(it.getString("value")) }
    ?.fold(BigDecimal.ZERO, BigDecimal::add)?.divide(BigDecimal.valueOf(rows.size.toLong()), 3, RoundingMode.HALF_UP)

fun aquaNextWater(tank: JSONObject): String {
    val interval = tank.getInt("intervalDays")
    if (interval == 0) return "Период подмены не задан"
    // Dates in yyyy-MM-dd form sort as strings in calendar order, so maxByOrNull picks the latest
    // WATER event.
    val last = tank.events().filter { it.getString("kind") == "WATER" }.maxByOrNull { it.getString("date") }
        ?: return "Добавьте первую подмену для расчёта даты"
    val next = LocalDate.parse(last.getString("date")).plusDays(interval.toLong())
    // Compared against LocalDate.now() on every call: a date before today is marked overdue, and a
    // date equal to today is marked as due today.
    val state = when { next < LocalDate.now() -> " · срок прошёл"; next == LocalDate.now() -> " · сегодня"; else -> "" }
    return "Следующая подмена по вашему плану: $next$state"
}

/**
 * Returns a single tank object, not a book, with three pH and nitrate pairs, one temperature
 * reading, a WATER event and a FILTER event.
 */
fun builtinAquaDemo(): JSONObject {
    val tank = newAquaTank("DEMO · травник 120 л", BigDecimal("120"), 7, "Вымышленные показания для знакомства. Нормы содержания и рекомендации не задаются.")
    val readings = listOf(Triple("2026-10-06", "7.0", "10"), Triple("2026-10-11", "6.9", "15"), Triple("2026-10-16", "7.1", "12"))
        .flatMap { (date, ph, nitrate) -> listOf(newAquaReading("PH", date, "18:00", BigDecimal(ph), "DEMO"), newAquaReading("NO3", date, "18:05", BigDecimal(nitrate), "DEMO")) } +
        newAquaReading("TEMP", "2026-10-16", "18:10", BigDecimal("25.2"), "DEMO")
    return tank.put("readings", JSONArray(readings)).put("events", JSONArray(listOf(
        newAquaEvent("WATER", "2026-10-13", BigDecimal("30"), "DEMO · подмена"),
        newAquaEvent("FILTER", "2026-10-11", null, "DEMO · обслуживание")
    )))
}

/**
 * Readings come first, then events, each filtered and sorted by aquaFiltered. Both share the eight
 * header columns, with time left blank for events and a unit only for WATER.
 */
fun aquaCsv(tank: JSONObject, days: Int): ByteArray {
    val rows = mutableListOf<List<String>>()
    rows += listOf("Аквариум", "Тип", "Дата", "Время", "Параметр или событие", "Значение", "Единица", "Примечание")
    aquaFiltered(tank.readings(), days).forEach { reading ->
        val metric = aquaMetric(reading.getString("metric"))
        rows += listOf(tank.getString("name"), "ЗАМЕР", reading.getString("date"), reading.getString("time"), metric.title, reading.getString("value"), metric.unit, reading.getString("note"))
    }
    aquaFiltered(tank.events(), days).forEach { event ->
        val unit = if (event.getString("kind") == "WATER") "л" else ""
        // getValue throws for a kind missing from aquaEvents.
        rows += listOf(tank.getString("name"), "СОБЫТИЕ", event.getString("date"), "", aquaEvents.getValue(event.getString("kind")), event.getString("litres"), unit, event.getString("note"))
    }
    return deskCsv(rows)
}
