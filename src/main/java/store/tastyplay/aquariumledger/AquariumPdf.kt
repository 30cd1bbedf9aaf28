/*
 * Draws one tank's record as an A4 PDF and returns its bytes. The local helpers newPage and
 * wrapped share the current page, the page counter and the vertical cursor y. All text goes
 * through wrapped, which starts a new page whenever the cursor nears the bottom margin. The report
 * runs in this order: header lines, a line chart of one metric over the chosen days, then the
 * readings list and the care-events list. The try/finally closes the document even when a lookup
 * or a number parse throws.
 */
package store.tastyplay.aquariumledger

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONObject

/**
 * A days value of 0 selects all records, as the period line shows. The demo flag adds DEMO marks
 * to the title and to each page header.
 */
internal fun aquaReportPdf(
    tank: JSONObject,
    metricCode: String,
    days: Int,
    demo: Boolean = false
): ByteArray {
    val doc = PdfDocument()
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10.5f
        color = Color.rgb(27, 54, 65)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    // The bold paint copies body's colour and anti-aliasing. Line height in wrapped is chosen by
    // identity (===) with bold, so any other bold-looking copy would get body spacing.
    val bold = Paint(body).apply {
        textSize = 16f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    // These three variables are changed only by newPage and wrapped. The chart code draws straight
    // onto the page and then moves y past the chart itself.
    var page: PdfDocument.Page? = null
    var pageNo = 0
    var y = 0f
    fun newPage() {
        page?.let { doc.finishPage(it) }
        pageNo += 1
        // The report is capped at 120 pages. The 121st page throws IllegalArgumentException, and
        // the finally block then closes the document.
        require(pageNo <= 120)
        page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNo).create())
        page!!.canvas.drawText(
            "Аквариум: вода и уход" + if (demo) " · DEMO" else "",
            38f,
            29f,
            body
        )
        // The footer is the current local date and the page number, so the same data can give
        // different bytes on different days.
        page!!.canvas.drawText("${LocalDate.now()} · $pageNo", 445f, 818f, body)
        y = 60f
    }
    fun wrapped(value: String, paint: Paint = body) {
        // Carriage returns and tabs become spaces before splitting on newlines. An empty segment
        // adds only a 13pt gap.
        val normalized = value
            .replace('\r', ' ')
            .replace('\t', ' ')
        for (sourceLine in normalized.split('\n')) {
            var line = sourceLine
            if (line.isEmpty()) {
                if (y > 770f) newPage()
                y += 13f
                continue
            }
            while (line.isNotEmpty()) {
                // 21pt is reserved below the cursor for the next line, because bold lines advance
                // by 23pt.
                if (y + 21f > 785f) newPage()
                // A width of 519pt is the 595pt page minus the 38pt margin on each side. The
                // coerceAtLeast(1) keeps the loop moving when even one character is wider than
                // that.
                var chars = paint.breakText(line, true, 519f, null).coerceAtLeast(1)
                if (chars < line.length) {
                    // Do not cut a surrogate pair in half
                    if (
                        chars > 1 &&
                        Character.isHighSurrogate(line[chars - 1])
                    ) {
                        chars -= 1
                    }
                    val prefix = line.substring(0, chars)
                    val space = prefix.lastIndexOf(' ')
                    // The line breaks at the last space only if that space is past half the fitted
                    // length. For example, with chars=40, a space at 25 cuts there, but a space at
                    // 15 leaves a hard cut at 40.
                    if (space > chars / 2) chars = space
                }
                page!!.canvas.drawText(line.substring(0, chars), 38f, y, paint)
                y += if (paint === bold) 23f else 15f
                // trimStart drops the space left at the break, so the next line starts flush left.
                line = line.substring(chars).trimStart()
            }
        }
    }
    try {
        newPage()
        wrapped(
            if (demo) "Вымышленный пример отчёта DEMO" else "Журнал аквариума",
            bold
        )
        wrapped(tank.getString("name"))
        wrapped(
            "Объём по вашей записи: ${aquaDisplay(BigDecimal(tank.getString("litres")))} л"
        )
        wrapped("Период: ${if (days == 0) "все записи" else "последние $days дней по местной дате"}")
        wrapped(
            "Замеры вводятся вручную. График не оценивает безопасность воды и не назначает лечение или дозировки."
        )
        if (demo) wrapped(
            "Все имена, значения и даты ниже вымышлены; это не замеры устройства или пользовательского аквариума."
        )
        wrapped(tank.getString("note"))

        wrapped("")
        val metric = aquaMetric(metricCode)
        val series = aquaSeries(tank, metricCode, days)
        wrapped("Динамика: ${metric.title} · ${metric.unit}", bold)
        if (series.isEmpty()) {
            wrapped("В выбранном периоде нет замеров этого параметра.")
        } else {
            val values = series.map { BigDecimal(it.getString("value")) }
            val min = values.min()
            val max = values.max()
            wrapped(
                "Замеров ${series.size} · минимум ${aquaDisplay(min)} · " +
                    "максимум ${aquaDisplay(max)} · среднее ${aquaDisplay(aquaMean(series)!!)} ${metric.unit}"
            )
            // The chart block needs 195pt: a 120pt plot area, the date labels and the note that
            // follows.
            if (y + 195f > 780f) newPage()
            val left = 90f
            val right = 545f
            val top = y + 12f
            val bottom = top + 120f
            val axis = Paint(body).apply {
                strokeWidth = 1f
                color = Color.rgb(175, 195, 200)
            }
            val line = Paint(body).apply {
                strokeWidth = 2f
                color = Color.rgb(26, 119, 139)
            }
            page!!.canvas.drawLine(left, top, left, bottom, axis)
            page!!.canvas.drawLine(left, bottom, right, bottom, axis)
            page!!.canvas.drawText(aquaDisplay(max), 38f, top + 5f, body)
            page!!.canvas.drawText(aquaDisplay(min), 38f, bottom, body)
            val first = aquaX(series.first())
            val last = aquaX(series.last())
            fun x(point: JSONObject): Float {
                // When the first and last x values are equal, every point is centred. This also
                // avoids dividing by zero.
                if (first == last) return (left + right) / 2
                // The aquaX values are mapped linearly between the first and last points. For
                // example, with first=0 and last=10, a point at 5 lands at 90+0.5×455=317.5.
                return left + ((aquaX(point) - first).toDouble() / (last - first) * (right - left)).toFloat()
            }
            fun value(point: JSONObject): Float {
                if (min == max) return (top + bottom) / 2
                val current = BigDecimal(point.getString("value"))
                // The minimum maps to the bottom and the maximum to the top. For example, with min
                // 6.5 and max 8.5, a value of 7.0 gives a fraction of 0.25, which is drawn 30pt
                // above the bottom.
                val fraction = current.subtract(min).toDouble() /
                    max.subtract(min).toDouble()
                return bottom - (fraction * (bottom - top)).toFloat()
            }
            series.zipWithNext().forEach { (a, b) ->
                page!!.canvas.drawLine(x(a), value(a), x(b), value(b), line)
            }
            series.forEach { page!!.canvas.drawCircle(x(it), value(it), 2.5f, line) }
            page!!.canvas.drawText(series.first().getString("date"), left, bottom + 20f, body)
            page!!.canvas.drawText(series.last().getString("date"), 480f, bottom + 20f, body)
            y = bottom + 45f
            wrapped(
                "Линии соединяют введённые точки. Между ними измерений нет."
            )
        }

        wrapped("")
        wrapped("История измерений", bold)
        val readingsQueue = aquaFiltered(tank.readings(), days)
        if (readingsQueue.isEmpty()) wrapped("Нет записей")
        readingsQueue.forEach {
            val item = aquaMetric(it.getString("metric"))
            wrapped(
                "${it.getString("date")} ${it.getString("time")} · ${item.title}: " +
                    "${aquaDisplay(BigDecimal(it.getString("value")))} ${item.unit}"
            )
            if (it.getString("note").isNotBlank()) wrapped("  ${it.getString("note")}")
        }

        wrapped("")
        wrapped("События ухода", bold)
        val eventsQueue = aquaFiltered(tank.events(), days)
        if (eventsQueue.isEmpty()) wrapped("Нет записей")
        eventsQueue.forEach {
            // getValue throws on an event kind that is missing from aquaEvents, and that exception
            // ends the whole report.
            val kind = aquaEvents.getValue(it.getString("kind"))
            val litres = if (it.getString("kind") == "WATER") {
                ": ${aquaDisplay(BigDecimal(it.getString("litres")))} л"
            } else ""
            wrapped("${it.getString("date")} · $kind$litres")
            if (it.getString("note").isNotBlank()) wrapped(it.getString("note"))
        }
        // The page is set to null after finishing, so the finally block does not finish it a
        // second time.
        page?.let { doc.finishPage(it) }
        page = null
        val output = ByteArrayOutputStream()
        doc.writeTo(output)
        return output.toByteArray()
    } finally {
        // runCatching stops a second failure while finishing the page from replacing the exception
        // that is already in flight.
        page?.let { runCatching { doc.finishPage(it) } }
        doc.close()
    }
}
