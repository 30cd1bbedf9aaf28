/*
 * Base class for screen tests: it starts MainActivity under Robolectric. Its helpers find text,
 * scroll to it, tap, type into dialog fields, pick popup options and answer the system file picker
 * with a local file. Tests read results from desk-book.json in the activity's files directory.
 * After each test the paid-in-tests flag is cleared, so PRO state does not carry over.
 */
package store.tastyplay.aquariumledger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a person would: taps, typed text and answered pickers. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun unpaid() { ProPurchase.paidInTests = false }

    /** Scrolls the main list to this text when it is not on the screen, as a person would. */
    fun node(text: String): SemanticsNodeInteraction {
        // Text matches by substring. When nothing matches, the single scrollable node scrolls to
        // it, and a failed scroll is ignored so the lookup below reports the missing text.
        if (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }
        }
        return rule.onNodeWithText(text, substring = true)
    }

    /** Waits for text that a job shows once its background work is done. */
    fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String, index: Int = 0) {
        node(text)
        // Matches the exact text with a click action; index picks among equal labels, such as a
        // tab and a card button. A failed scroll is ignored.
        rule.onAllNodes(hasText(text) and hasClickAction())[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    fun tapInDialog(text: String) =
        rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()

    fun choose(menu: String, option: String) {
        tap(menu)
        rule.onAllNodes(hasText(option) and hasAnyAncestor(isPopup())).onFirst().performClick()
    }

    /**
     * performTextReplacement clears the field first, so typing again replaces the earlier value.
     */
    fun type(label: String, value: String) = rule.onNode(hasText(label, substring = true) and hasAnyAncestor(isDialog())).performTextReplacement(value)

    /**
     * Defaults to 60 litres and an interval of 0 days.
     */
    fun addTank(name: String, litres: String = "60", days: String = "0") {
        tap("Новый аквариум")
        type("Название", name)
        type("Объём, л", litres)
        type("Подмена через дней", days)
        tapInDialog("Сохранить")
    }

    fun diary() = JSONObject(File(rule.activity.filesDir, "desk-book.json").readText())

    /** Waits for the app's next picker and answers it with this file. */
    fun answerPicker(file: File): Intent {
        val shadow = shadowOf(rule.activity)
        // The picker is started for a result; the shadow answers it with RESULT_OK and the file's
        // URI. It then waits for idle so the write finishes, and returns the picker intent for
        // checks of its action and title.
        rule.waitUntil(20_000) { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        return started.intent
    }
}
