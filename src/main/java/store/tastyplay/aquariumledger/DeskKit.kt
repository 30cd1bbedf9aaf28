/*
 * Shared helpers for the ledger screens. They parse and format comma-style decimal amounts,
 * provide Compose building blocks (a themed layout, a notice card, a length-capped field, a button
 * and a scrolling dialog form), and export documents. Bytes built by deskCsv or deskPdf are handed
 * as a DeskOutput to the function from rememberDeskExporter. That function keeps the output in
 * state while the system file picker is open and writes it when the picker returns. deskPdf lays
 * text out through a page and y cursor shared by its local next and write helpers.
 */
package store.tastyplay.aquariumledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

internal fun deskId(): String = UUID.randomUUID().toString()

/**
 * Accepts up to nine integer digits and up to three decimals, with a comma or a dot as separator,
 * and caps the value at 100000000; anything else returns null. For example, " 12,5 " gives 12.5,
 * while "-4", "1e3" and "0.1234" give null, and with positive set "0" gives null.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val text = value.trim().replace(',', '.')
    if (!Regex("""\d{1,9}(\.\d{1,3})?""").matches(text)) return null
    val number = text.toBigDecimalOrNull() ?: return null
    return number.takeIf { it <= BigDecimal("100000000") && (!positive || it > BigDecimal.ZERO) }
}

/**
 * Rounds half-up to two decimals, so 3.005 prints as "3,01 ₽".
 */
internal fun deskMoney(value: BigDecimal): String = "${value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',')} ₽"

/**
 * toPlainString keeps a stripped value such as 100 from printing as 1E+2, and 2.500 prints as
 * "2,5".
 */
internal fun deskDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * The 120-character cap matches the limit DeskField puts on single-line input.
 */
internal fun deskName(value: String): String = value.trim().take(120)

internal fun deskToast(context: Context, value: String) = Toast.makeText(context, value, Toast.LENGTH_LONG).show()

@Composable
internal fun rememberDeskBook(seed: () -> JSONObject, afterChange: (JSONObject) -> Unit = {}): DeskBook {
    val context = LocalContext.current
    // With no keys, the DeskBook is built once per call site, and later seed or afterChange
    // lambdas passed on recomposition are ignored.
    return remember {
        DeskBook(
            context = context,
            seed = seed,
            afterChange = afterChange,
        )
    }
}

@Composable
internal fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF256375), background = Color(0xFFF7F8FA))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives the content column all the height left under the header.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp), content = content)
        }
    }
}

@Composable
internal fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) { Text(text, Modifier.padding(12.dp), fontSize = 13.sp) }
}

@Composable
internal fun DeskField(
    label: String,
    value: String,
    change: (String) -> Unit,
    decimal: Boolean = false,
    lines: Int = 1,
) {
    OutlinedTextField(
        value = value,
        onValueChange = remember(change, lines) { { next: String -> change(next.take(if (lines > 1) 1_200 else 120)) } },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text,
        ),
        singleLine = lines == 1,
        minLines = lines,
    )
}

@Composable
internal fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(
        onClick = action,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
    ) { Text(text) }
}

@Composable
internal fun DeskForm(
    title: String,
    close: () -> Unit,
    save: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                content = content,
            )
        },
        confirmButton = { TextButton(onClick = save) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
    )
}

@Composable
internal fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // Carries the output across the picker round trip. It is set just before launch and cleared on
    // every result, so a cancelled picker drops it.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value
        pending.value = null
        val uri = result.data?.data
        // Writing happens only on RESULT_OK with a URI and a pending output, so a cancel shows no
        // toast.
        if (result.resultCode == Activity.RESULT_OK && uri != null && output != null) {
            val saved = runCatching {
                // A null stream from the resolver is turned into an error so it counts as a
                // failure; afterSaved runs only once the bytes are written.
                context.contentResolver.openOutputStream(uri, "w")?.use { stream -> stream.write(output.bytes) }
                    ?: error("Файл недоступен")
            }
            if (saved.isSuccess) {
                output.afterSaved()
                deskToast(context, "Файл сохранён")
            } else {
                deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
            }
        }
    }
    return remember(launcher, context) {
        { output: DeskOutput, pro: Boolean ->
            val write = {
                pending.value = output
                launcher.launch(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = output.mime
                        putExtra(Intent.EXTRA_TITLE, output.name)
                    },
                )
            }
            // When pro is true, the context is cast to ComponentActivity and write is handed to
            // ProUi.guard with a label instead of running directly.
            if (pro) ProUi.guard(context as ComponentActivity, "Сохранение документа", write) else write()
        }
    }
}

private fun deskCsvCell(value: String): String {
    // NUL characters are replaced with spaces.
    val printable = value.replace('\u0000', ' ')
    // Таблица может открываться Excel/Calc/Sheets; защищаем ячейки,
    // начинающиеся как выражение, но сохраняем обычные отрицательные числа.
    val risky = printable.trimStart().firstOrNull() in setOf('=', '+', '-', '@')
    // Plain numbers such as "-12,5" pass unprefixed, while "-A1" or "=SUM(A1)" gain a leading
    // apostrophe.
    val numeric = printable.matches(Regex("""-?\d+(?:[.,]\d+)?"""))
    val safe = if (risky && !numeric) "'$printable" else printable
    // Every cell is quoted and inner quotes are doubled, so a"b becomes "a""b".
    return "\"${safe.replace("\"", "\"\"")}\""
}

/**
 * Kotlin encodes as UTF-8 by default; the BOM, semicolon separators and CRLF endings, including
 * after the last row, shape the file for spreadsheet import.
 */
internal fun deskCsv(rows: List<List<String>>): ByteArray =
    ("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(";") { cell -> deskCsvCell(cell) } } + "\r\n")
        .toByteArray()

internal fun deskPdf(title: String, lines: List<String>): ByteArray {
    // Both this check and the 120-page check throw IllegalArgumentException, and the finally block
    // still closes the document.
    require(lines.size <= 6_000) { "Слишком много строк для документа" }
    val document = PdfDocument()
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = android.graphics.Color.rgb(35, 49, 59)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val heading = Paint(body).apply {
        textSize = 17f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    var pageNumber = 0
    var page: PdfDocument.Page? = null
    var y = 0f

    // Finishes any open page and starts the next 595 by 842 page. It resets y to 62 and draws the
    // small header and the date and page footer.
    fun next() {
        page?.let(document::finishPage)
        pageNumber += 1
        require(pageNumber <= 120) { "Документ превышает 120 страниц" }
        page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        y = 62f
        page!!.canvas.drawText("Аквариум PRO".removeSuffix(" PRO"), 38f, 30f, Paint(body).apply { textSize = 9f })
        page!!.canvas.drawText("${LocalDate.now()} · $pageNumber", 450f, 817f, Paint(body).apply { textSize = 9f })
    }

    fun write(text: String, paint: Paint = body) {
        val rest = text.replace('\r', ' ').replace('\t', ' ')
        rest.split('\n').forEach { raw ->
            var row = raw
            // An empty line advances 16 units, first moving to a new page if that would pass the
            // 785 bottom limit.
            if (row.isEmpty() && y + 16 > 785f) next()
            if (row.isEmpty()) { y += 16f; return@forEach }
            while (row.isNotEmpty()) {
                if (y + 22 > 785f) next()
                // Measures how many characters fit in 519 units, the page width less 38 on each
                // side. At least one character is taken so that the loop always progresses.
                var count = paint.breakText(row, true, 519f, null).coerceAtLeast(1)
                if (count < row.length) {
                    // Keeps a surrogate pair from being split across lines.
                    if (count > 1 && row[count - 1].isHighSurrogate()) count -= 1
                    val boundary = row.substring(0, count).lastIndexOf(' ')
                    // Breaks at the last space only if it lies past half the fitted run. For
                    // example, with count 40, a space at 30 breaks there, but a space at 12 leaves
                    // a hard cut at 40.
                    if (boundary > count / 2) count = boundary
                }
                page!!.canvas.drawText(row.substring(0, count), 38f, y, paint)
                row = row.substring(count).trimStart()
                y += if (paint === heading) 23f else 17f
            }
        }
    }

    try {
        next()
        write(title, heading)
        // Adds a 10-unit gap below the title.
        y += 10f
        lines.forEach { write(it) }
        // The last page must be finished before writeTo; clearing page keeps it from being
        // finished twice.
        page?.let(document::finishPage)
        page = null
        return ByteArrayOutputStream().also(document::writeTo).toByteArray()
    } finally {
        document.close()
    }
}
