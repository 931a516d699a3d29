package es.norvoria.client

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest : AppTest() {
    /** Saves the screen to target/screenshots/NAME.png, so that it can be looked at. */
    private fun screenshot(name: String) {
        rule.mainClock.advanceTimeBy(1_000)
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun bottomBarShowsTheFiveDestinationsInOrderAndSwitchesScreens() {
        val entries = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)!!.joinToString() }
        assertEquals(Destination.entries.map { it.label }, entries)
        for ((label, shown) in listOf(
            "Settings" to "Instance URL", "Tools" to "Shorten", "Lists" to "One-time",
            "Gallery" to "All files", "Upload" to "Choose files",
        )) {
            tab(label)
            waitFor(shown)
            screenshot(label)
        }
    }
}
