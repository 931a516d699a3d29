/*
 * Checks the Lists screen's tabs against the stub server on a wide screen. Files, galleries,
 * pastes, short links and one-time links are made through the API, then each tab must show them
 * with their subtitles and row counts. Another test holds the server's lock so that a page stays
 * pending while Refresh restarts from page one. The rest work each row sheet entry on files,
 * pastes and one-time links, and publish, unpublish and delete galleries. openRow waits for the
 * sheet before any entry is tapped.
 */
package es.norvoria.client

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Wide enough for all five tabs (a dialog with a text field would freeze under set qualifiers; these have none).
@Config(qualifiers = "w600dp-h900dp")
class ListsTest : AppTest() {
    private fun openRow(title: String) {
        click(title)
        // Every row sheet has Copy link, so its text marks the sheet as open.
        waitFor("Copy link")
    }

    private fun deleteTheOnlyRow(listTab: String, title: String) {
        tab(listTab)
        openRow(title)
        click("Delete")
        // The first Delete is the sheet's entry, the second the confirmation.
        click("Delete")
        waitFor("Nothing here.")
    }

    @Test
    fun everyTabListsItsRowsPageByPageAndRefreshes() {
        tab("Lists")
        // With nothing on the server yet, the first tab is empty but still offers Refresh.
        waitFor("Nothing here.")
        rule.onNodeWithText("Refresh").assertIsDisplayed()
        seed(4, "Trips")
        (1..12).forEach { call("paste", "text" to listOf("note $it")) }
        call("tinyurl", "url" to listOf("https://example.org/a"), "lifetime" to listOf("1d"))
        // A one-time link for the first listed file, Trips-1.png, which the One-time tab then
        // shows.
        call("otl", "share" to listOf(rows("listfiles", "files")[0].getString("share")))
        click("Refresh")
        waitFor("Trips")
        // Four seeded files in Trips, not yet published.
        waitFor("4 file(s)  ·  private")
        waitFor("1 row(s)")
        tab("One-time")
        waitFor("Trips-1.png")
        tab("Links")
        waitFor("tiny  ·  https://example.org/a")
        tab("Pastes")
        waitFor("note 1", substring = true)
        waitFor("12 row(s)")
        tab("Files")
        waitFor("Trips-3.txt")
        // Trips-3.txt holds "note 3", which is 6 bytes, because every third seeded file is text.
        waitFor("6 B  ·  text/plain")
        waitFor("4 row(s)")
        tab("Pastes")
        call("paste", "text" to listOf("late"))
        click("Refresh")
        // The paste made after loading shows only once Refresh runs: 12 + 1 = 13 rows.
        waitFor("13 row(s)")
        server.stop()
        click("Refresh")
        // An unreachable server reports its error, and Refresh stays for a retry.
        waitFor("unreachable", substring = true)
        rule.onNodeWithText("Refresh").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w600dp-h360dp") // four rows show, so the second page waits for a scroll
    fun refreshWhileALaterPageLoadsStartsAgainFromPageOne() {
        (1..25).forEach { call("paste", "text" to listOf("note $it")) }
        tab("Lists")
        tab("Pastes")
        // Ten rows make one page of the 25 pastes, so more remain.
        waitFor("10 row(s) so far")
        // Holding the lock keeps the second page pending; Refresh is tapped while its progress
        // indicator shows.
        synchronized(server) { // the server answers no request until the block ends
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
            until { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isNotEmpty() }
            click("Refresh")
        }
        // The row for "note 1" (6 bytes) shows that the list came back from page one.
        waitFor("6 B  ·  note 1")
    }

    @Test
    fun rowSheetOpensCopiesAndDeletesFilesPastesAndOneTimeLinks() {
        seed(2, "Trips")
        call("paste", "text" to listOf("hello"))
        // A one-time link for the second file, so deleting the first file leaves it in place.
        call("otl", "share" to listOf(rows("listfiles", "files")[1].getString("share")))
        val file = rows("listfiles", "files")[0]
        tab("Lists")
        tab("Files")
        openRow("Trips-1.png")
        click("Open")
        // Open starts an ACTION_VIEW for the file's url.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        openRow("Trips-1.png")
        click("Copy link")
        waitFor("Link copied.")
        assertEquals(file.getString("url"), clipboard())
        openRow("Trips-1.png")
        click("Delete")
        waitFor("Delete Trips-1.png?")
        click("Delete")
        waitFor("Deleted.")
        assertEquals(listOf("Trips-2.png"), rows("listfiles", "files").map { it.getString("name") })

        // A paste row is titled with its share, a one-time link row with its otl code.
        deleteTheOnlyRow("Pastes", call("listpastes").rows("pastes")[0].getString("share"))
        assertEquals(0, call("listpastes").rows("pastes").size)
        deleteTheOnlyRow("One-time", call("listotl").rows("otl")[0].getString("otl"))
        assertEquals(0, call("listotl").rows("otl").size)
        // Deleting the one-time link leaves Trips-2.png in place.
        assertEquals(1, call("listfiles").rows("files").size)
    }

    @Test
    fun galleriesPublishUnpublishAndDeleteAloneOrWithTheirFiles() {
        seed(2, "Trips")
        seed(1, "Pets")
        tab("Lists")
        openRow("Trips")
        click("Open")
        // An unpublished gallery row has no web link to open or copy.
        waitFor("This row has no web link to open.")
        openRow("Trips")
        click("Copy link")
        waitFor("This row has no link to copy.")
        openRow("Trips")
        click("Publish")
        waitFor("Published — link copied.")
        // The link copied on publish is fetched over HTTP and must list the gallery's files.
        assertTrue(URL(clipboard()).readText().contains("Trips-2.png"))
        waitFor("2 file(s)  ·  public")
        openRow("Trips")
        click("Unpublish")
        waitFor("Unpublished.")
        waitFor("2 file(s)  ·  private")

        openRow("Trips")
        click("Delete")
        click("Gallery only")
        waitFor("Gallery deleted.")
        gone("Gallery deleted.")
        // Gallery only keeps the files: all 3 are still listed.
        assertEquals(3, call("listfiles").rows("files").size)
        assertEquals(0, rule.onAllNodesWithText("Trips").fetchSemanticsNodes().size)
        openRow("Pets")
        click("Delete")
        click("Gallery and files")
        waitFor("Deleted.")
        // Gallery and files removes Pets-1.png along with Pets, leaving Trips' two files.
        assertEquals(listOf("Trips-1.png", "Trips-2.png"), call("listfiles").rows("files").map { it.getString("name") })
        assertEquals(0, call("listgalleries").rows("galleries").size)
    }
}
