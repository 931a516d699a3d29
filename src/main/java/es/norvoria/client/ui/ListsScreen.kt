/*
 * Shows five server-side listings as tabs, each backed by a paged collection that `AppState.lists`
 * holds under the listing's action string. The selected tab picks a `Listing`, whose title and
 * subtitle lambdas turn each JSON row into two lines of text. Fetching starts automatically when a
 * tab has no rows and continues whenever scrolling nears the loaded end. Tapping a row opens a
 * bottom sheet, and the sheet receives the three shared dialog states so it can close itself or
 * open the single-entry or gallery delete dialog. Confirmed deletes run on the screen's coroutine
 * scope and report through the snackbar.
 */
package es.norvoria.client.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import es.norvoria.client.AppState
import es.norvoria.client.humanBytes
import es.norvoria.client.longOrNull
import es.norvoria.client.str
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The saved tab index is a position in this list, so `listings[i]` backs tab i and reordering
 * entries changes which listing a restored index opens. Each action must be a key of
 * `state.lists`, and each key selects the delete wording and arguments below. The pastes subtitle
 * flattens newlines in the preview and keeps at most 60 characters.
 */
private val listings = listOf(
    Listing("Galleries", "listgalleries", "galleries", false,
        { str(it, "name", "?") },
        { "${str(it, "files", "0")} file(s)  ·  ${if (it.optBoolean("published")) "public" else "private"}" }),
    Listing("One-time", "listotl", "otl", true,
        { str(it, "otl", "?") },
        { str(it, "name", "?") + if (it.optBoolean("expired")) "  ·  file expired" else "" }),
    Listing("Links", "listurls", "urls", true,
        { str(it, "share", "?") },
        { "${str(it, "kind", "?")}  ·  ${str(it, "target", "?")}" }),
    Listing("Pastes", "listpastes", "pastes", true,
        { str(it, "share", "?") },
        { "${humanBytes(longOrNull(it, "bytes"))}  ·  ${str(it, "preview", "").replace("\n", " ").take(60)}" }),
    Listing("Files", "listfiles", "files", true,
        { str(it, "name", "?") },
        { "${humanBytes(longOrNull(it, "bytes"))}  ·  ${str(it, "mime", "?")}" }),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListsScreen(modifier: Modifier = Modifier, state: AppState, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // Only the tab index survives recreation; the row and dialog states below use plain
    // `remember`, and they hold `JSONObject`s.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // Which row the bottom sheet (actions for one row) is showing, if any.
    val sheetRowState = remember { mutableStateOf<JSONObject?>(null) }
    // The delegate and the State object refer to the same value: this composable uses the
    // delegate, and the sheet content gets the State object so it can write to it.
    var sheetRow by sheetRowState
    // Which row is awaiting delete confirmation, if any.
    val deleteRowState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteRow by deleteRowState
    // Which gallery row is awaiting the two-option delete, if any.
    val galleryDeleteRowState = remember { mutableStateOf<JSONObject?>(null) }
    var galleryDeleteRow by galleryDeleteRowState

    val current = listings[tab]
    // `getValue` throws if the action has no entry in `state.lists`, rather than returning null.
    val paged = state.lists.getValue(current.action)

    val rows = paged.rows
    val listState = rememberLazyListState()

    // One automatic fetch when a tab is shown with no rows yet.
    LaunchedEffect(tab) {
        // Keyed on the tab alone, so returning to a tab that already holds rows does not refetch;
        // only the Refresh button reloads it.
        if (paged.rows.isEmpty()) paged.more()
    }

    // Rebuilt for each tab because the lambda captures that tab's rows, while the same `listState`
    // is shared by every tab.
    val nearEnd by remember(tab) {
        derivedStateOf {
            // When nothing is laid out yet, the last visible index counts as 0.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // True once the last visible index is within six of the end: with 50 rows, index 44
            // qualifies (44 >= 44) but 43 does not. An empty list never counts as near the end;
            // the effect at the top handles that case.
            rows.isNotEmpty() && last >= rows.size - 6
        }
    }

    // Restarts only when a key changes; a page that arrives while the end is still near changes
    // the row count, so the next one is fetched.
    LaunchedEffect(nearEnd, paged.exhausted, tab, rows.size) {
        if (nearEnd && !paged.exhausted) paged.more()
    }

    // Runs again only when the error value changes, so a new error cancels a snackbar that is
    // still showing, and a repeat of the same message is not shown twice in a row.
    LaunchedEffect(paged.error) {
        paged.error?.let { snackbar.showSnackbar(it) }
    }

    Column(modifier = modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
            listings.forEachIndexed { i, l ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    text = { Text(l.label) },
                )
            }
        }

        if (paged.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // The placeholder waits until loading ends, so the first fetch shows the progress bar
        // instead of "Nothing here." Like the list, it leaves room for the footer.
        if (rows.isEmpty() && !paged.loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Nothing here.")
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                // Rows carry no keys, so items are identified by their position in the list.
                items(rows) { row ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { sheetRow = row }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // Both lines come from the current listing's lambdas, which fall back to
                        // "?" or another default when a field is missing.
                        Text(current.title(row))
                        Text(current.subtitle(row), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // How many rows are loaded, and a manual refresh.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    // For example, 120 rows reads "120 row(s)" once the pager is exhausted and
                    // "120 row(s) so far" before that; no rows gives a blank label.
                    rows.isEmpty() -> ""
                    paged.exhausted -> "${rows.size} row(s)"
                    else -> "${rows.size} row(s) so far"
                },
                style = MaterialTheme.typography.labelMedium,
            )
            TextButton(onClick = { paged.refresh() }) { Text("Refresh") }
        }
    }

    // Per-row actions.
    sheetRow?.let { row ->
        val isGallery = current.key == "galleries"
        // A row without a url gives an empty string, which is passed on unchanged to the sheet
        // content.
        val url = str(row, "url", "")
        ModalBottomSheet(onDismissRequest = { sheetRow = null }) {
            // `ListsScreenSheetContent` returns something that is invoked with the sheet's content
            // scope through `(this)`.
            ListsScreenSheetContent(
                current, row, url, uriHandler, scope, snackbar, clipboard, isGallery, context, state, paged,
                sheetRowState, galleryDeleteRowState, deleteRowState,
            )(this)
        }
    }

    // The wording depends on the listing key; any key not named here, including files, gets the
    // file-and-thumbnail text.
    deleteRow?.let { row ->
        val what = when (current.key) {
            "pastes" -> "The text is removed immediately and the link stops working."
            "urls" -> "The short link stops working. Anyone holding it gets nothing."
            "otl" -> "The link stops working. The file it points at is not deleted."
            else -> "The file and its thumbnail are removed immediately."
        }
        AlertDialog(
            onDismissRequest = { deleteRow = null },
            confirmButton = {
                TextButton(onClick = {
                    // A single entry, keyed by its one-time id or its share name.
                    val args = if (current.key == "otl") {
                        // One-time rows are addressed by their otl field and every other kind by
                        // share; each is sent as a one-element list, and a missing field becomes
                        // an empty string.
                        mapOf("otl" to listOf(str(row, "otl", "")))
                    } else {
                        mapOf("share" to listOf(str(row, "share", "")))
                    }
                    deleteRow = null
                    scope.launch { deleteAndRefresh(context, args, snackbar, paged) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteRow = null }) { Text("Cancel") } },
            title = { Text("Delete ${current.title(row)}?") },
            text = { Text(what + " This cannot be undone.") },
        )
    }

    // The two-option gallery delete: gallery-only or gallery-and-files.
    galleryDeleteRow?.let { row ->
        val fileCount = str(row, "files", "0")
        // The file count is compared as text, and a missing field defaults to "0", so such a
        // gallery counts as empty.
        val hasFiles = fileCount != "0"
        AlertDialog(
            onDismissRequest = { galleryDeleteRow = null },
            confirmButton = {
                Column {
                    // An empty gallery offers only "Gallery and files", because there are no files
                    // to keep.
                    if (hasFiles) {
                        TextButton(onClick = {
                            val id = str(row, "id", "")
                            galleryDeleteRow = null
                            scope.launch { deleteGallery(context, id, snackbar, state, paged) }
                        }) { Text("Gallery only") }
                    }
                    // Each button reads the id when it is clicked and clears the dialog state
                    // before launching the delete, so the dialog closes while the request runs.
                    TextButton(onClick = {
                        val id = str(row, "id", "")
                        galleryDeleteRow = null
                        scope.launch { deleteGalleryWithFiles(context, id, snackbar, state, paged) }
                    }) { Text("Gallery and files") }
                }
            },
            dismissButton = { TextButton(onClick = { galleryDeleteRow = null }) { Text("Cancel") } },
            title = { Text("Delete the gallery \"${str(row, "name", "?")}\"?") },
            text = {
                Text(
                    if (hasFiles) {
                        "It holds $fileCount file(s).\n\n" +
                            "\"Gallery only\" keeps the files and returns them to the main listing.\n\n" +
                            "\"Gallery and files\" deletes them as well. That cannot be undone."
                    } else {
                        "It is empty."
                    },
                )
            },
        )
    }
}
