/*
 * Checks the Settings tab: a saved URL and key survive both a recreated activity and a fresh
 * launch, and the key field masks the key until the eye is tapped. Test connection must report the
 * user and upload limits for a valid key, as well as anonymous use, a refused key and a closed
 * port. type() replaces both fields without saving.
 */
package es.norvoria.client

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private fun type(url: String, key: String) {
        tab("Settings")
        rule.onNodeWithText("Instance URL").performTextReplacement(url)
        rule.onNodeWithText("API key (empty = anonymous)").performTextReplacement(key)
    }

    @Test
    fun saveKeepsUrlAndKeyAcrossRecreationAndTheEyeShowsTheKey() {
        // Prefs start empty, so the text found later can only come from Save.
        Settings(context).url = ""
        Settings(context).key = ""
        type("http://127.0.0.1:1/api", "my-secret")
        click("Save")
        waitFor("Saved.")
        assertEquals("my-secret", Settings(context).key)
        rule.activityRule.scenario.recreate()
        // Recreation restores the tab from the saved "tab" entry, so Settings shows without a tap.
        waitFor("http://127.0.0.1:1/api")
        // Nine dots for the nine characters of "my-secret".
        rule.onNodeWithText("API key (empty = anonymous)").assertTextContains("•••••••••")
        rule.onNodeWithContentDescription("Show").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("API key (empty = anonymous)").assertTextContains("my-secret")
        rule.onNodeWithContentDescription("Hide").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("API key (empty = anonymous)").assertTextContains("•••••••••")
        rule.activityRule.scenario.close()
        // A fresh launch has no saved state and starts on Upload, so the tab is tapped again.
        ActivityScenario.launch(MainActivity::class.java).use {
            tab("Settings")
            waitFor("http://127.0.0.1:1/api")
            assertEquals("my-secret", Settings(context).key)
        }
    }

    @Test
    fun testConnectionWithAKeyReportsTheUserAndLimitsAndReloadsGalleries() {
        // Trips is made on the server first, so that the galleries reload after the test is
        // visible.
        call("move", "gallery" to listOf("Trips"))
        type(api, KEY)
        val state = ViewModelProvider(rule.activity)[AppState::class.java]
        click("Test connection")
        waitFor("Key works — signed in as alice")
        // The server was started with 4 files per upload and 1 shl 20 bytes, which is 1.0 MiB.
        waitFor("Up to 4 file(s) per upload, 1.0 MiB each")
        // The limit read from the server replaces the default of 10.
        assertEquals(4, Settings(context).filesPerCall)
        until { state.galleries.map { it.getString("name") } == listOf("Trips") }
    }

    @Test
    fun testConnectionReportsAnonymousAWrongKeyAndAnUnreachableServer() {
        type(api, "")
        click("Test connection")
        waitFor("No key: anonymous.")
        type(api, "wrong")
        click("Test connection")
        waitFor("bad_key — This API key is not accepted.")
        // Opening and closing a socket on port 0 yields a port with nothing listening.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        type("http://127.0.0.1:$closed/api", KEY)
        click("Test connection")
        waitFor("unreachable — Could not reach http://127.0.0.1:$closed/api", substring = true)
        // The typed URL is stored even though the server could not be reached.
        assertTrue(Settings(context).url.endsWith("$closed/api"))
    }
}
