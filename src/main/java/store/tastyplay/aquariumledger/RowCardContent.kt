/*
 * Renders one ledger row as a card column. Reading rows show metric, value and time, and other
 * rows show an event label and date, plus litres for WATER. The edit and remove buttons only write
 * into shared MutableState holders and are disabled while book.locked. Whatever observes those
 * states performs the actual action. recordCardContent builds a fresh RowCardContent on each call
 * and invokes it with the receiver scope.
 */
package store.tastyplay.aquariumledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlin.Pair
import org.json.JSONObject

/** Содержимое карточки записи журнала: сводка, примечание и кнопки правки/удаления. */
private class RowCardContent(
    private val row: JSONObject,
    private val kindState: MutableState<String>,
    private val book: DeskBook,
    private val editRecordState: MutableState<JSONObject?>,
    private val recordFormState: MutableState<String?>,
    private val removalState: MutableState<Pair<String, JSONObject>?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Any kindState value other than "readings" is drawn as an event row, which
                    // requires a "kind" key.
                    if (kindState.value == "readings") {
                        val metric = aquaMetric(row.getString("metric"))
                        // The value is stored as a string and parsed through BigDecimal, so a
                        // non-numeric value throws during composition.
                        Text(
                            text = "${metric.title}: ${aquaDisplay(BigDecimal(row.getString("value")))} ${metric.unit}",
                            fontSize = 18.sp,
                        )
                        Text(text = "${row.getString("date")} ${row.getString("time")}")
                    } else {
                        // getValue throws NoSuchElementException when the row's kind has no entry
                        // in aquaEvents.
                        Text(
                            text = aquaEvents.getValue(row.getString("kind")),
                            fontSize = 18.sp,
                        )
                        // Only WATER rows get a suffix, for example date followed by " · ", the
                        // formatted litres and "л". Other kinds append an empty string.
                        Text(
                            text = row.getString("date") +
                                if (row.getString("kind") == "WATER") {
                                    " · ${aquaDisplay(BigDecimal(row.getString("litres")))} л"
                                } else {
                                    ""
                                },
                        )
                    }
                    // A note holding only whitespace renders nothing, but the "note" key must
                    // still exist or getString throws.
                    if (row.getString("note").isNotBlank()) {
                        Text(text = row.getString("note"), fontSize = 13.sp)
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // Stores this row as the edit target and copies the current list kind into
                        // recordFormState in the same click.
                        TextButton(
                            onClick = {
                                editRecordState.value = row
                                recordFormState.value = kindState.value
                            },
                            enabled = !book.locked,
                        ) { Text("Изменить") }
                        // Records the current kind and the row as a pair; no deletion happens
                        // here.
                        TextButton(
                            onClick = { removalState.value = kindState.value to row },
                            enabled = !book.locked,
                        ) { Text("Удалить") }
                    }
                }
    }
}

/**
 * Invoking RowCardContent with the receiver ColumnScope draws the card, although invoke does not
 * use the scope parameter itself.
 */
@Composable
internal fun ColumnScope.recordCardContent(
    row: JSONObject,
    kindState: MutableState<String>,
    book: DeskBook,
    editRecordState: MutableState<JSONObject?>,
    recordFormState: MutableState<String?>,
    removalState: MutableState<Pair<String, JSONObject>?>,
) = RowCardContent(row, kindState, book, editRecordState, recordFormState, removalState)(this)
