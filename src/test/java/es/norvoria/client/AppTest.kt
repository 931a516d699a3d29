package es.norvoria.client

import stubs.ApiServer
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs MainActivity against the server replacement in stubs/, started afresh on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    lateinit var server: ApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val api get() = "http://127.0.0.1:${server.port()}/api"

    @Before
    fun startServer() {
        server = ApiServer(0, mapOf(KEY to "alice"), 4, 1L shl 20)
        Settings(context).url = api
        Settings(context).key = KEY
    }

    @After
    fun stopServer() = server.stop()

    /** Taps a bottom-bar entry. */
    fun tab(label: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.waitForIdle()
    }

    fun click(text: String) {
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** Waits for [done], running what the main looper holds (replies come from another thread). */
    fun until(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Waits for the text to show. */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun clipboard(): String =
        context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString() ?: ""

    /** Calls the server as the app does and returns the reply's JSON. */
    fun call(action: String, vararg fields: Pair<String, List<String>>) =
        kotlinx.coroutines.runBlocking { Api.call(context, action, mapOf(*fields)) }.json!!

    companion object {
        const val KEY = "test-key"
    }
}
