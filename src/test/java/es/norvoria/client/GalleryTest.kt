/*
 * Drives the Gallery tab through the real activity against the stub server. open() seeds 24 files
 * into Trips and 6 into Pets, four per upload, and waits for the first cell. select() long-presses
 * cells to build the selection, and galleryOf() asks the server directly which gallery a file
 * landed in. The tests cover paged loading with thumbnails and filters, copying, sharing and
 * deleting a selection, the three move targets, and a delete that fails once the server is
 * stopped.
 */
package es.norvoria.client

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GalleryTest : AppTest() {
    private fun open() {
        seed(24, "Trips")
        seed(6, "Pets")
        tab("Gallery")
        waitFor("Trips-1.png")
    }

    private fun select(vararg names: String) = names.forEach {
        // A long press toggles the file's share into the selection; one frame lets the selection
        // bar recompose.
        waitFor(it).performTouchInput { longClick() }
        rule.mainClock.advanceTimeByFrame()
    }

    private fun galleryOf(name: String): String {
        // Maps gallery ids to names, then looks the file up across the first three pages of
        // listfiles; an unknown gallery reads as "none", and single throws if the name is missing
        // or duplicated.
        val ids = call("listgalleries").rows("galleries").associate { it.getString("id") to it.getString("name") }
        return ids[rows("listfiles", "files").single { it.getString("name") == name }.optString("gallery")] ?: "none"
    }

    @Test
    fun gridLoadsPageByPageShowsThumbnailsFiltersAndOpens() {
        open()
        waitFor("file(s) so far", substring = true)
        // Trips-1.png's size: seed draws image i at 40 + i by 30 pixels, so i = 1 gives 41x30.
        waitFor("41x30")
        // With nothing selected, a tap opens the file; Trips-2.png is the second listfiles row, so
        // the ACTION_VIEW carries that row's url.
        click("Trips-2.png")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(call("listfiles").rows("files")[1].getString("url"), view.dataString)
        until { rule.onAllNodesWithContentDescription("Trips-1.png").fetchSemanticsNodes().isNotEmpty() }
        // Trips-3.txt is a text file (every third seeded file), so no node has it as a content
        // description.
        assertEquals(0, rule.onAllNodesWithContentDescription("Trips-3.txt").fetchSemanticsNodes().size)
        // The same AppState the activity holds, since the provider returns the ViewModel already
        // in its store.
        val rows = ViewModelProvider(rule.activity)[AppState::class.java].gallery.rows
        // Each time the grid's end comes near, one more page is fetched, until the last.
        until {
            // Scrolling to the last loaded row fetches the next page; the count stops at 30 = 24
            // Trips + 6 Pets.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(rows.size - 1)
            rule.onAllNodesWithText("30 file(s)").fetchSemanticsNodes().isNotEmpty()
        }
        // Counting distinct shares proves that no page was appended twice.
        assertEquals(30, rows.map { it.getString("share") }.toSet().size)

        call("move", "gallery" to listOf("Birds"))
        click("All files")
        click("Manage galleries")
        click("All files")
        waitFor("Birds")
        click("Pets")
        // The Pets filter shows its 6 files and none from Trips.
        waitFor("6 file(s)")
        assertEquals(0, rule.onAllNodesWithText("Trips-1.png").fetchSemanticsNodes().size)
        // An empty gallery name uploads loose-1.png without a gallery, so the Ungrouped filter
        // lists it alone.
        seed(1, "", "loose")
        click("Pets")
        click("Ungrouped")
        waitFor("1 file(s)")
        waitFor("loose-1.png")

        click("Ungrouped")
        click("All files")
        click("Reload")
        // Reload empties the rows at once; rows come back only when the first page arrives.
        assertEquals(0, rows.size)
        until { rows.size >= 10 }
    }

    @Test
    fun selectedFilesAreCopiedSharedAndDeletedAfterConfirmation() {
        open()
        select("Trips-1.png", "Trips-2.png")
        waitFor("2 selected")
        click("Actions")
        click("Copy link")
        waitFor("Copied")
        val urls = call("listfiles").rows("files").take(2).map { it.getString("url") }
        // The selected files' urls go on the clipboard one per line, in listing order.
        assertEquals(urls.joinToString("\n"), clipboard())
        click("Actions")
        // Share is not offered while two files are selected.
        assertEquals(0, rule.onAllNodesWithText("Share").fetchSemanticsNodes().size)
        click("Delete")
        // The first Delete opens a confirmation; the dialog's own Delete button sends it.
        waitFor("Delete 2 files?")
        click("Delete")
        waitFor("Deleted 2 file(s).")
        gone("Deleted 2 file(s).")
        waitFor("Trips-3.txt")
        assertEquals(0, rule.onAllNodesWithText("2 selected").fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodesWithText("Trips-1.png").fetchSemanticsNodes().size)
        // 30 seeded minus the 2 deleted.
        assertEquals(28, rows("listfiles", "files").size)

        select("Trips-4.png")
        click("Actions")
        click("Share")
        waitFor("Copied")
        // With one file selected, Share copies its share; after the delete, Trips-4.png is second
        // in listfiles, behind Trips-3.txt.
        assertEquals(call("listfiles").rows("files")[1].getString("share"), clipboard())
    }

    @Test
    fun moveGoesToAKnownGalleryANamedNewOneOrAnUnnamedNewOne() {
        open()
        click("All files")
        click("Manage galleries")
        select("Trips-1.png")
        click("Actions")
        click("Move")
        // The picker label is the name and file count, so this moves into the existing Pets
        // gallery.
        click("Pets (6)")
        waitFor("Moved 1 file(s).")
        gone("Moved 1 file(s).")
        assertEquals("Pets", galleryOf("Trips-1.png"))

        select("Trips-2.png")
        click("Actions")
        click("Move")
        // Two entries carry this text; the first leads to a naming dialog.
        rule.onAllNodesWithText("A gallery that does not exist yet…")[0].performClick()
        rule.mainClock.advanceTimeByFrame()
        waitFor("New gallery")
        rule.onNodeWithText("Name").performTextInput("Zoo")
        click("Create")
        waitFor("Moved 1 file(s).")
        gone("Moved 1 file(s).")
        assertEquals("Zoo", galleryOf("Trips-2.png"))

        select("Trips-4.png")
        click("Actions")
        click("Move")
        // Zoo now counts its 1 file, so the picker reloaded its galleries after the last move.
        waitFor("Zoo (1)")
        // The second entry moves into a gallery the server names itself, starting with "Gallery ".
        rule.onAllNodesWithText("A gallery that does not exist yet…")[1].performClick()
        rule.mainClock.advanceTimeByFrame()
        waitFor("Moved 1 file(s).")
        assertTrue(galleryOf("Trips-4.png").startsWith("Gallery "))
    }

    @Test
    fun aFailedDeleteKeepsTheListingAndTheSelection() {
        open()
        select("Trips-1.png")
        // With the server stopped, the delete fails, and both the selection and the grid must
        // stay.
        server.stop()
        click("Actions")
        click("Delete")
        click("Delete")
        waitFor("unreachable", substring = true)
        waitFor("1 selected")
        waitFor("Trips-1.png")
    }
}
