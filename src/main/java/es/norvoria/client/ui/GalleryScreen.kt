/*
 * Shows a scrolling grid of files, filtered by a chosen gallery, and lets the user select files to
 * open, copy links, share, move or delete them. GalleryScreen reads the listing and the gallery
 * list from AppState and requests one more page each time the grid scrolls near its end. Sheets
 * and dialogs are driven by nullable lists of target rows: a non-null list shows that surface, and
 * setting it to null closes it. Each action surface closes before the next one opens, so only one
 * shows at a time. GalleryCell draws one row and fetches its thumbnail, and move and reloadListing
 * carry out the server call and the reload after a change.
 */
package es.norvoria.client.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.norvoria.client.Api
import es.norvoria.client.AppState
import es.norvoria.client.Thumbs
import es.norvoria.client.humanBytes
import es.norvoria.client.longOrNull
import es.norvoria.client.str
import es.norvoria.client.strOrNull
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The gallery grid. It loads one page on entry and one more page each time the last visible cell
 * nears the end, until the listing is exhausted.
 *
 * Tapping a cell opens the file; long-tapping selects it for shared actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    modifier: Modifier = Modifier,
    state: AppState,
    snackbar: SnackbarHostState,
) {
    // Passed on to the move and delete helpers, which need it for their calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    // These values are read again on every recomposition, so a filter change made through AppState
    // flows into base and the effects below.
    val gallery = state.gallery
    val rows = gallery.rows
    val galleries = state.galleries
    val which = state.galleryFilter
    val label = state.galleryFilterLabel

    val listState = rememberLazyGridState()
    // The selection holds each chosen row's "share" string, and rows are matched against it by
    // that string alone.
    val selected = remember { SnapshotStateSet<String>() }
    // Each of these nullable lists names the rows a sheet or dialog acts on. Null means that
    // surface is hidden.
    var sheetFor by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Kept as state holders rather than only as delegates, so the holders themselves can be handed
    // to GalleryScreenColumnContent.
    val pickGalleryState = remember { mutableStateOf<List<JSONObject>?>(null) }
    var pickGallery by pickGalleryState
    val askGalleryState = remember { mutableStateOf<List<JSONObject>?>(null) }
    var askGallery by askGalleryState
    var confirmDelete by remember { mutableStateOf<List<JSONObject>?>(null) }

    // "all" sends no filter. Any other value, "none" included, is sent as the single "g"
    // parameter; for example "42" becomes {"g": ["42"]}.
    val base: Map<String, List<String>> = if (which == "all") emptyMap() else mapOf("g" to listOf(which))

    // Runs on entry and whenever the filter changes. It asks for a page only when no rows are
    // held, so rows already loaded are not fetched again.
    LaunchedEffect(which) {
        if (gallery.rows.isEmpty()) gallery.more(base)
    }

    // With 40 rows this turns true once the last visible index reaches 32. When nothing is visible
    // the index is taken as 0, so a list of 8 or fewer rows always counts as near the end.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            rows.isNotEmpty() && last >= rows.size - 8
        }
    }
    // Keyed on these values, so this runs when any one changes. Each time the grid enters the
    // near-end zone, or a page arrives while it is still there, one page is requested, and none
    // are requested once the listing is exhausted.
    LaunchedEffect(nearEnd, gallery.exhausted, rows.size) {
        if (nearEnd && !gallery.exhausted) gallery.more(base)
    }
    // Keyed on the message itself, so the same error repeated in a row does not show a second
    // snackbar.
    LaunchedEffect(gallery.error) {
        gallery.error?.let { snackbar.showSnackbar(it) }
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Open state local to this menu, so choosing an entry or dismissing the menu is the
            // only way it closes.
            var open by remember { mutableStateOf(false) }
            Box {
                OutlinedButton(onClick = { open = true }) { Text(label) }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // "all" and "none" are the two fixed filters; base above turns "all" into no
                    // parameter at all.
                    DropdownMenuItem(text = { Text("All files") }, onClick = {
                        state.chooseGallery("all", "All files"); open = false
                    })
                    DropdownMenuItem(text = { Text("Ungrouped") }, onClick = {
                        state.chooseGallery("none", "Ungrouped"); open = false
                    })
                    HorizontalDivider()
                    galleries.forEach { g ->
                        val id = str(g, "id", "")
                        val name = str(g, "name", "?")
                        DropdownMenuItem(text = { Text(name) }, onClick = {
                            state.chooseGallery(id, name); open = false
                        })
                    }
                    HorizontalDivider()
                    // The menu is closed first, and AppState is then told through
                    // galleriesChanged.
                    DropdownMenuItem(text = { Text("Manage galleries") }, onClick = {
                        open = false; state.galleriesChanged()
                    })
                }
            }
            Spacer(Modifier.weight(1f))
            // The toolbar offers selection actions while anything is selected, and Reload
            // otherwise.
            if (selected.isNotEmpty()) {
                Text("${selected.size} selected")
                TextButton(onClick = { selected.clear() }) { Text("Clear") }
                Button(onClick = {
                    sheetFor = rows.filter { str(it, "share", "") in selected }
                }) { Text("Actions") }
            } else {
                // The selection is cleared before the refresh, so it never refers to rows that are
                // about to be replaced.
                TextButton(onClick = { selected.clear(); gallery.refresh(base) }) { Text("Reload") }
            }
        }

        // The bar shows during every load, including later pages, above any rows already shown.
        if (gallery.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        // The empty message waits until loading ends. While the first page loads, the bar shows
        // above an empty grid instead.
        if (rows.isEmpty() && !gallery.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing here.")
            }
        } else {
            // Adaptive fits as many columns of at least 116dp as the width allows. At 400dp wide,
            // 376dp remains after padding, and (376+8)/(116+8) rounds down to 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(116.dp),
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are the share strings, so cells keep their identity when pages are
                // appended. The grid requires every key to be distinct.
                items(
                    rows.size,
                    key = GalleryItemKeyed({ str(it, "share", "") }, rows),
                    contentType = GalleryItemContentType(GalleryItemContentTypeDefault, rows),
                ) { GalleryItemContent(rows, selected, uriHandler)(this, it) }
            }
        }

        // The count says "so far" until the listing reports it is exhausted.
        if (rows.isNotEmpty()) {
            Text(
                if (gallery.exhausted) "${rows.size} file(s)" else "${rows.size} file(s) so far",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    sheetFor?.let { targets ->
        ModalBottomSheet(onDismissRequest = { sheetFor = null }) {
            // A single target is titled with its name and several with a count. The delete
            // dialog's title follows the same rule.
            val title = if (targets.size > 1) "${targets.size} files" else str(targets[0], "name", "?")
            Text(title, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                 style = MaterialTheme.typography.titleMedium)
            ListItem(headlineContent = { Text("Open") }, modifier = Modifier.clickable {
                // Only links starting with "http" are opened, which also covers https. Any other
                // link is skipped without a message.
                targets.forEach { o ->
                    val url = str(o, "url", "")
                    if (url.startsWith("http")) uriHandler.openUri(url)
                }
                sheetFor = null
            })
            ListItem(headlineContent = { Text("Copy link") }, modifier = Modifier.clickable {
                // Empty urls are dropped and the rest are joined one per line. If no url remains,
                // the clipboard gets empty text.
                val links = targets.mapNotNull { str(it, "url", "").ifEmpty { null } }
                clipboard.setText(AnnotatedString(links.joinToString("\n")))
                sheetFor = null
                scope.launch { snackbar.showSnackbar("Copied") }
            })
            // Share is offered only for a single target, and it copies that row's share value
            // rather than its url.
            if (targets.size <= 1) {
                ListItem(headlineContent = { Text("Share") }, modifier = Modifier.clickable {
                    val url = str(targets[0], "share", "")
                    sheetFor = null
                    scope.launch {
                        clipboard.setText(AnnotatedString(url))
                        snackbar.showSnackbar("Copied")
                    }
                })
            }
            // The targets go to the move picker, and the sheet closes in the same click.
            ListItem(headlineContent = { Text("Move") }, modifier = Modifier.clickable {
                pickGallery = targets
                sheetFor = null
            })
            HorizontalDivider()
            // Delete always goes through the confirmation dialog rather than acting at once.
            ListItem(headlineContent = { Text("Delete") }, modifier = Modifier.clickable {
                confirmDelete = targets
                sheetFor = null
            })
            Spacer(Modifier.height(24.dp))
        }
    }

    // The confirm slot is empty, so apart from its content the dialog offers only Cancel.
    pickGallery?.let { targets ->
        AlertDialog(
            onDismissRequest = { pickGallery = null },
            title = { Text("Move ${targets.size} file(s)") },
            text = {
                GalleryScreenColumnContent(
                    targets, galleries, scope, context, snackbar, state, gallery, base,
                    pickGalleryState, askGalleryState, selected,
                )()
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickGallery = null }) { Text("Cancel") } },
        )
    }

    askGallery?.let { targets ->
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askGallery = null },
            title = { Text("New gallery") },
            text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val newName = name
                        askGallery = null
                        scope.launch {
                            GalleryMoveAction(context, snackbar, targets, newName, state, selected, gallery, base)
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { askGallery = null }) { Text("Cancel") } },
        )
    }

    confirmDelete?.let { targets ->
        val many = targets.size > 1
        val title = if (many) "${targets.size} files" else str(targets[0], "name", "?")
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete $title?") },
            text = {
                Text("The file and its thumbnail are removed".let {
                    if (many) "Each file and its thumbnail are removed" else it
                } + " immediately, and the links to them stop working. This cannot be undone.")
            },
            confirmButton = {
                TextButton(onClick = {
                    val shares = targets.map { str(it, "share", "") }
                    confirmDelete = null
                    scope.launch {
                        // The label reads like "3 file(s)".
                        GalleryDeleteAction(context, shares, snackbar, "${shares.size} file(s)", state, selected, gallery, base)
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
        )
    }
}

/** One grid cell. The thumbnail is fetched lazily; a miss shows a file glyph. */
@Composable
internal fun GalleryCell(o: JSONObject, selected: Boolean, onOpen: () -> Unit, onToggle: () -> Unit) {
    // Both states are keyed on the share value, so a cell reused for another row starts again in
    // the loading state.
    var bitmap by remember(str(o, "share", "")) { mutableStateOf<ImageBitmap?>(null) }
    var tried by remember(str(o, "share", "")) { mutableStateOf(false) }

    // The fetch runs once per share value. tried is set even when no bitmap comes back, which
    // swaps the spinner for the file glyph.
    LaunchedEffect(str(o, "share", "")) {
        bitmap = Thumbs.of(strOrNull(o, "thumb"))
        tried = true
    }

    Column(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            )
            .combinedClickable(onClick = onOpen, onLongClick = onToggle)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local so the null check holds; the delegated property cannot be
            // smart-cast.
            val bmp = bitmap
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = str(o, "name", ""),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (tried) {
                Icon(
                    Icons.AutoMirrored.Filled.InsertDriveFile,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
            } else {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
        Text(
            str(o, "name", "?"),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The size may be absent, so a nullable value is passed to humanBytes.
        Text(
            humanBytes(longOrNull(o, "bytes")),
            style = MaterialTheme.typography.labelSmall,
        )
        // A row without a dimension shows an empty line.
        Text(str(o, "dimension", ""), style = MaterialTheme.typography.labelSmall)
    }
}

/** Moves the files into the gallery with the given id, or else into one with the given name, and reloads on success. */
internal suspend fun move(
    context: Context,
    snackbar: SnackbarHostState,
    targets: List<JSONObject>,
    gallery: String?,
    id: String?,
    reload: () -> Unit,
) {
    // A row missing its share value is sent as an empty string.
    val shares = targets.map { str(it, "share", "") }
    val args = mutableMapOf<String, List<String>>("share" to shares)
    // A non-empty id wins over the name. Given id "7" and name "Trips", only g=[7] is sent. If
    // both are empty, only the shares are sent.
    if (!id.isNullOrEmpty()) {
        args["g"] = listOf(id)
    } else if (!gallery.isNullOrEmpty()) {
        args["gallery"] = listOf(gallery)
    }
    val r = Api.call(context, "move", args)

    // showSnackbar suspends until the message is dismissed, so on success the reload starts only
    // after the message ends.
    snackbar.showSnackbar(
        if (r.ok) "Moved ${targets.size} file(s)." else r.problem()
    )
    if (r.ok) reload()
}

/** Drops the selection and reloads [listing] from its first page with the filter's parameters. */
internal fun reloadListing(
    selected: SnapshotStateSet<String>,
    listing: AppState.Paged,
    filterParams: Map<String, List<String>>,
) {
    // Clearing first keeps the selection from naming rows that the refresh replaces.
    selected.clear()
    listing.refresh(filterParams)
}
