package es.norvoria.client

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

class ToolsTest : AppTest() {
    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    @Test
    fun pasteSendsTextAndLifetimeAndTheLinkServesTheText() {
        tab("Tools")
        type("Text", "Hello there")
        type("Lifetime", "1d")
        button("Paste")
        waitFor("Pasted — link copied.")
        val link = clipboard()
        waitFor(link)
        assertEquals("Hello there", URL(link).readText())
        assertEquals("1d", call("listpastes").rows("pastes").single().getString("lifetime"))
        click("Clear")
        until { rule.onAllNodes(hasText(link)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun shortenMakesTinyAndHugeLinksThatLeadToTheUrl() {
        tab("Tools")
        tab("Shorten")
        type("URL to shorten", "https://example.org/page")
        click("TinyURL")
        waitFor("Shortened — link copied.")
        val tiny = clipboard()
        waitFor(tiny)
        val hop = URL(tiny).openConnection() as HttpURLConnection
        hop.instanceFollowRedirects = false
        assertEquals(302, hop.responseCode)
        assertEquals("https://example.org/page", hop.getHeaderField("Location"))
        gone("Shortened — link copied.")
        click("HugeURL")
        waitFor("Shortened — link copied.")
        assertEquals(40, clipboard().substringAfterLast('/').length)
        assertEquals(listOf("tiny", "huge"), call("listurls").rows("urls").map { it.getString("kind") })
        click("Clear")
        until { rule.onAllNodes(hasText("https://example.org/page")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun translateShowsTheTranslationAndDetectedLanguageSwapsAndCopies() {
        tab("Tools")
        tab("Translate")
        type("Text to translate", "mañana")
        click("Into: en")
        click("de (German)")
        button("Translate")
        waitFor("[de] mañana")
        waitFor("Detected source: es")
        click("Copy translation")
        assertEquals("[de] mañana", clipboard())
        click("↕")
        waitFor("[de] mañana")
        type("Lang code", "fr")
        button("Translate")
        waitFor("[fr] [de] mañana")
        click("Clear")
        until { rule.onAllNodes(hasText("Detected source", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sharedTextOpensThePasteTabOnAColdStartAndWhileRunning() {
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "from another app")
        ).use { scenario ->
            waitFor("Text shared to 0wx.")
            waitFor("from another app")
            tab("Settings")
            waitFor("Instance URL")
            scenario.onActivity { it.onNewIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "second")) }
            waitFor("second")
            waitFor("Lifetime")
        }
    }

    @Test
    fun aServerRefusalShowsItsProblemText() {
        Settings(context).key = "wrong"
        tab("Tools")
        type("Text", "x")
        button("Paste")
        waitFor("bad_key — This API key is not accepted.")
    }
}
