/*
 * Renders the action sheet for one selected row and turns each tap into a side effect: opening or
 * copying the row's url, running the gallery publish action, or handing the row on for deletion.
 * Every action sets sheetFor to null, which closes the sheet. Deletion only stores the row in
 * galleryDelete or confirm, so the delete call happens wherever those states are read. Snackbars
 * and the gallery action run in the given coroutine scope, so each click handler returns at once.
 */
package es.norvoria.client.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import es.norvoria.client.AppState
import es.norvoria.client.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The bottom-sheet body for a selected row: the title, then one entry per
 * action — Open (http links only), Copy link, Publish/Unpublish (gallery
 * mode only) and Delete.
 */
class ListsScreenSheetContent(
    private val listing: Listing,
    private val row: JSONObject,
    private val url: String,
    private val uriHandler: UriHandler,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val clipboard: ClipboardManager,
    private val isGallery: Boolean,
    private val context: Context,
    private val state: AppState,
    private val paged: AppState.Paged,
    private val sheetFor: MutableState<JSONObject?>,
    private val galleryDelete: MutableState<JSONObject?>,
    private val confirm: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        Text(
            listing.title(row),
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        // The check is a plain prefix test, so both "http" and "https" urls open. Any other url,
        // including an empty one, shows a snackbar instead.
        val open = {
            if (url.startsWith("http")) {
                uriHandler.openUri(url)
            } else {
                scope.launch { showNoHttpLink(snackbar) }
            }
            sheetFor.value = null
        }
        ListItem(
            headlineContent = { Text(RowSheetLabels.open) },
            modifier = Modifier.clickable(onClick = open)
        )
        // Only an empty url is refused. Any non-empty text is copied as it is, whether or not it
        // is a web link.
        val copy = {
            if (url.isEmpty()) {
                scope.launch { showNothingToCopy(snackbar) }
            } else {
                clipboard.setText(AnnotatedString(url))
                scope.launch { showLinkCopied(snackbar) }
            }
            sheetFor.value = null
        }
        ListItem(
            headlineContent = { Text(RowSheetLabels.copyLink) },
            modifier = Modifier.clickable(onClick = copy)
        )
        if (isGallery) {
            // This is read once per composition, and optBoolean gives false when the key is
            // missing. The label and the action then both treat the row as unpublished.
            val published = row.optBoolean("published")
            // The sheet closes before the coroutine starts. The published value captured above
            // tells runGalleryAction which way to switch.
            val doGallery = {
                val id = str(row, "id", "")
                sheetFor.value = null
                scope.launch {
                    runGalleryAction(context, id, published, clipboard, snackbar, state, paged)
                }
            }
            ListItem(
                headlineContent = { PublishedLabel(published) },
                modifier = Modifier.clickable { doGallery() }
            )
        }
        HorizontalDivider()
        // Galleries go to their own delete dialog, other rows to the plain confirmation.
        val deleteAction = {
            if (isGallery) {
                galleryDelete.value = row
            } else {
                confirm.value = row
            }
            sheetFor.value = null
        }
        ListItem(
            headlineContent = { Text(RowSheetLabels.delete) },
            modifier = Modifier.clickable(onClick = deleteAction)
        )
        Spacer(Modifier.height(24.dp))
    }
}
