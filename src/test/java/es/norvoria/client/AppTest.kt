package es.norvoria.client

import stubs.ApiServer
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity against the server replacement in stubs/, started afresh on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    lateinit var server: ApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val api get() = "http://127.0.0.1:${server.port()}/api"

    @Before
    fun startServer() {
        rule.mainClock.autoAdvance = false
        server = ApiServer(0, mapOf(KEY to "alice"), 4, 1L shl 20)
        Settings(context).url = api
        Settings(context).key = KEY
    }

    @After
    fun stopServer() = server.stop()

    /** Taps a bottom-bar entry. */
    fun tab(label: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.mainClock.advanceTimeByFrame()
    }

    /** Taps the button with the label. */
    fun button(label: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        rule.mainClock.advanceTimeByFrame()
    }

    /** The text field with the label. */
    fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /** Taps the first enabled node with the text, once there is one. */
    fun click(text: String) {
        shown(hasText(text) and isEnabled(), text).performClick()
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * Waits for [done] 50 ms of the clock at a time, running what the main looper holds (replies
     * come from another thread). The clock is not left to skip ahead, or a snackbar would be gone unseen.
     */
    fun until(done: () -> Boolean) = rule.waitUntil(20_000) {
        rule.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /** Waits for the text to show. */
    fun waitFor(text: String, substring: Boolean = false) = shown(hasText(text, substring), text)

    /** Waits for the text to go, as a snackbar does once it times out. */
    fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun shown(matcher: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        try {
            until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            val roots = rule.onAllNodes(isRoot())
            val screen = roots.fetchSemanticsNodes().indices.joinToString("\n") { roots[it].printToString() }
            throw AssertionError("\"$what\" is not shown. The screen:\n$screen", e)
        }
        return rule.onAllNodes(matcher)[0]
    }

    fun clipboard(): String =
        context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString() ?: ""

    /** Calls the server as the app does and returns the reply's JSON. */
    fun call(action: String, vararg fields: Pair<String, List<String>>) =
        kotlinx.coroutines.runBlocking { Api.call(context, action, mapOf(*fields)) }.json!!

    /** The rows of a paged list action's first three pages. */
    fun rows(action: String, key: String) = (1..3).flatMap { call(action, "page" to listOf("$it")).rows(key) }

    /** A content:// Uri with a display name and size, as a picker or another app gives one. */
    fun file(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(Files::class.java, Files.AUTHORITY)
        File(Files.dir, name).writeBytes(bytes)
        return Uri.parse("content://${Files.AUTHORITY}/$name")
    }

    /** A PNG image of the given size. */
    fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Uploads through Api.call as the app does: [count] files, every third one a text file. */
    fun seed(count: Int, gallery: String, prefix: String = gallery) = (1..count).chunked(4).forEach { batch ->
        val uris = batch.map { i ->
            if (i % 3 == 0) file("$prefix-$i.txt", "note $i".toByteArray()) else file("$prefix-$i.png", png(40 + i, 30))
        }
        kotlinx.coroutines.runBlocking { Api.call(context, "upload", mapOf("gallery" to listOf(gallery)), uris) }
    }

    /** Serves the files in [dir] by name. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf(uri.lastPathSegment, File(dir, uri.lastPathSegment!!).length())) }
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".png")) "image/png" else "text/plain"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "es.norvoria.client.test.files"
            val dir: File by lazy { createTempDirectory("files").toFile() }
        }
    }

    companion object {
        const val KEY = "test-key"
    }
}
