/*
 * Exercises DeskBook directly on Robolectric's files directory. A save refused by validateAquaBook
 * and a book locked by an unreadable file must both leave the stored file and the document
 * untouched.
 */
package store.tastyplay.aquariumledger

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeskBookTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val file = File(context.filesDir, "desk-book.json")

    @Test
    fun refusedSaveKeepsDocumentAndFile() {
        val book = DeskBook(context, ::aquaSeed, ::validateAquaBook)
        assertTrue(book.save(aquaSeed().put("tanks", JSONArray(listOf(builtinAquaDemo())))))
        val stored = file.readText()
        // Schema 2 makes validateAquaBook throw inside save before anything is written, so save
        // returns false.
        assertFalse(book.save(aquaSeed().put("schema", 2)))
        assertEquals("Это не копия дневника аквариума", book.error)
        assertEquals(stored, file.readText())
        assertEquals(stored, book.document.toString())
        // A new book reading the same file gets the earlier document back.
        assertEquals(stored, DeskBook(context, ::aquaSeed, ::validateAquaBook).document.toString())
    }

    @Test
    fun lockedBookRefusesEverySave() {
        // Not valid JSON, so the constructor locks the book and keeps its error.
        file.writeText("{broken")
        val book = DeskBook(context, ::aquaSeed, ::validateAquaBook)
        assertTrue(book.locked)
        assertTrue(book.error.isNotEmpty())
        assertFalse(book.save(aquaSeed()))
        assertEquals("{broken", file.readText())
    }
}
