/*
 * Renders the first screen at 360 by 640 dp and extra-high density with native graphics. It writes
 * the screen as a PNG to the path in the system property screen, or else to
 * target/screenshots/start.png.
 */
package store.tastyplay.aquariumledger

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (README): opens MainActivity as a person would and saves its first screen as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val file = File(System.getProperty("screen", "target/screenshots/start.png")).absoluteFile
        file.parentFile!!.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect; the absolute path is printed
        // so it can be found.
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
