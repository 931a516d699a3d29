/*
 * Renders a Compose screen that stages a list of content URIs, takes one gallery, title and
 * description for the whole batch, and sends them in a single upload call. Files are staged either
 * from the system document picker or from the shared list passed in, which a LaunchedEffect copies
 * into the staged list before calling onSharedConsumed. The upload runs in the screen's coroutine
 * scope, and the busy flag disables the picker, Clear, per-file remove and Upload buttons while it
 * runs. Non-empty returned URLs are kept, copied to the clipboard together, and listed with
 * per-link and copy-all buttons.
 */
package es.norvoria.client.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.norvoria.client.Api
import es.norvoria.client.ApiError
import es.norvoria.client.AppState
import es.norvoria.client.Settings
import es.norvoria.client.humanBytes
import es.norvoria.client.str
import kotlinx.coroutines.launch

/**
 * Stages files, then uploads them all as one batch and lists the returned
 * links, each of which can be copied.
 *
 * Files arrive either by the picker on this screen, or by 0wx appearing in
 * another app's share sheet, which lands here with the files already staged.
 */
@Composable
fun UploadScreen(
    modifier: Modifier = Modifier,
    state: AppState,
    shared: List<Uri>,
    snackbar: SnackbarHostState,
    onSharedConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Created once per entry into composition by remember; filesPerCall is read from it each time
    // the picker returns, not cached here.
    val prefs = remember { Settings(context) }

    // A snapshot state list, so adding or removing a URI recomposes the file list and the button
    // enabled states. Order follows the picker result or the shared list.
    val chosen = remember { mutableStateListOf<Uri>() }
    var gallery by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds only the non-empty URLs of the latest upload. It is emptied at the start of each
    // upload and by Clear, so old links never sit beside a new batch.
    var uploaded by remember { mutableStateOf<List<String>>(emptyList()) }

    // Recomputed on every recomposition from state.galleries. Entries whose name comes back empty
    // are dropped, so the dropdown can list fewer names than state.galleries holds.
    val galleryNames = state.galleries.map { it.str("name", "") }.filter { it.isNotEmpty() }
    var galleryMenu by remember { mutableStateOf(false) }

    // Files shared to 0wx from another app arrive here already staged.
    LaunchedEffect(shared.size) {
        // The shared URIs replace any staged selection rather than adding to it, and unlike the
        // picker path they are not cut to filesPerCall.
        if (shared.isNotEmpty()) {
            chosen.clear()
            chosen.addAll(shared)
            // Consuming changes this effect's key, which cancels it, so the snackbar is shown in
            // the screen's own scope.
            onSharedConsumed()
            scope.launch { snackbar.showSnackbar("${chosen.size} file(s) shared to 0wx.") }
        }
    }

    // The selection is capped at the configured number of files per call.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Example: with a limit of 10 and 14 picked files, the snackbar says "Only 10 files
            // per call." and only the first 10 are kept. If exactly 10 are picked, all are kept
            // with no message. A cancelled picker returns an empty list and leaves staging as it
            // was.
            val limit = prefs.filesPerCall
            val capped = if (uris.size > limit) {
                scope.launch { snackbar.showSnackbar("Only $limit files per call.") }
                uris.take(limit)
            } else uris
            // Each pick replaces the previous staging instead of appending to it.
            chosen.clear()
            chosen.addAll(capped)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Upload", style = MaterialTheme.typography.headlineSmall)

        // ---- Staging --------------------------------------------------
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { picker.launch(arrayOf("*/*")) },
                enabled = !busy,
            ) { Text("Choose files") }
            // Clear also drops the links from the last upload, not just the staged files.
            OutlinedButton(
                onClick = { chosen.clear(); uploaded = emptyList() },
                enabled = !busy && chosen.isNotEmpty(),
            ) { Text("Clear") }
        }

        if (chosen.isEmpty()) {
            Text(
                "Nothing chosen. Files shared to 0wx from another app arrive here.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Each row below calls Api.displayName and Api.sizeOf during composition, so they run
            // again whenever this screen recomposes.
            Text(
                "${chosen.size} file(s)",
                style = MaterialTheme.typography.titleSmall,
            )
            // A snapshot copy: the list is mutated as items are removed.
            chosen.toList().forEach { uri ->
                ListItem(
                    headlineContent = {
                        Text(
                            Api.displayName(context, uri),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    supportingContent = { Text(humanBytes(Api.sizeOf(context, uri))) },
                    trailingContent = {
                        IconButton(
                            enabled = !busy,
                            onClick = { chosen.remove(uri) },
                        ) { Text("✕") }
                    },
                )
            }
        }

        // ---- Metadata applied to every file in the batch ---------------
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field is free text. Whatever is typed, including an empty string or a name not
            // in the list, is what the upload sends as the gallery.
            OutlinedTextField(
                value = gallery,
                onValueChange = { gallery = it },
                label = { Text("Gallery") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Box {
                OutlinedButton(
                    onClick = {
                        // Galleries are fetched on first use when none are known yet.
                        if (galleryNames.isEmpty()) {
                            // The callback opens the menu only if state.galleries is non-empty
                            // after loading. It checks the raw list, not galleryNames, so when
                            // every entry is nameless the menu opens with only the Refresh item.
                            state.loadGalleries(true) {
                                galleryMenu = state.galleries.isNotEmpty()
                            }
                        } else {
                            galleryMenu = true
                        }
                    },
                ) { Text("Choose") }
                DropdownMenu(
                    expanded = galleryMenu,
                    onDismissRequest = { galleryMenu = false },
                ) {
                    // Picking a name overwrites the text field and closes the menu.
                    galleryNames.forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = { gallery = name; galleryMenu = false },
                        )
                    }
                    HorizontalDivider()
                    // Refresh closes the menu and calls state.galleriesChanged(). The menu is not
                    // reopened here; the next Choose tap uses whatever galleryNames then holds.
                    DropdownMenuItem(
                        text = { Text("Refresh galleries") },
                        onClick = { galleryMenu = false; state.galleriesChanged() },
                    )
                }
            }
        }

        // Title and description are sent exactly as typed; an empty value is passed through
        // unchanged.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Leave empty to auto-fill") },
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Description") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Leave empty to auto-fill") },
        )

        Button(
            onClick = {
                scope.launch {
                    // Both assignments happen before the suspending call, so the button shows the
                    // spinner and the old links disappear at once.
                    busy = true
                    uploaded = emptyList()
                    try {
                        // chosen.toList() passes a copy, so later edits to the staged list cannot
                        // change the list being uploaded.
                        val results = Api.uploadMany(
                            context = context,
                            uris = chosen.toList(),
                            title = title,
                            description = description,
                            gallery = gallery,
                        )
                        // Results whose url is null or empty are left out. Example: 3 files
                        // uploaded and one returns no url, so uploaded holds 2 links and the
                        // message reads "Uploaded 2 of 3 file(s)."
                        uploaded = results.mapNotNull { result ->
                            if (result.url.isNullOrEmpty()) null else result.url
                        }
                        if (uploaded.isNotEmpty()) {
                            // All links are copied automatically, one per line, replacing the
                            // clipboard contents; nothing is copied when no link came back.
                            clipboard.setText(AnnotatedString(uploaded.joinToString("\n")))
                        }
                        snackbar.showSnackbar("Uploaded ${uploaded.size} of ${chosen.size} file(s).")
                    } catch (error: ApiError) {
                        // A 401 status always gets the session message. Other ApiErrors show their
                        // own message, or "Upload failed." when it is null.
                        val message = if (error.status == 401) "Session expired. Log in again."
                        else error.message ?: "Upload failed."
                        snackbar.showSnackbar(message)
                    } catch (_: Exception) {
                        // ApiError is caught first, so only other exceptions reach this generic
                        // connection message.
                        snackbar.showSnackbar("Connection problem. Please try again.")
                    } finally {
                        // Runs on success and on both failure paths, so the buttons are always
                        // re-enabled after the call ends.
                        busy = false
                    }
                }
            },
            enabled = !busy && chosen.isNotEmpty(),
        ) {
            // While busy, a small spinner and a gap appear before the label inside the same
            // button.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(if (busy) "Uploading" else "Upload")
        }

        // The results block appears only when at least one link came back.
        if (uploaded.isNotEmpty()) {
            HorizontalDivider()
            Text("Uploaded", style = MaterialTheme.typography.titleSmall)
            uploaded.forEach { url ->
                ListItem(
                    headlineContent = { Text(url) },
                    trailingContent = {
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(url))
                            scope.launch { snackbar.showSnackbar("Link copied.") }
                        }) { Text("Copy") }
                    },
                )
            }
            // Copy all appears only for two or more links, since a single link already has its own
            // Copy button.
            if (uploaded.size > 1) {
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(uploaded.joinToString("\n")))
                        scope.launch { snackbar.showSnackbar("${uploaded.size} links copied.") }
                    },
                ) { Text("Copy all") }
            }
        }
    }
}
