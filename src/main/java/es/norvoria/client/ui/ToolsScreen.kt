/*
 * Shows a three-tab tool screen for making pastes, shortening links and translating text, where
 * each tab sends its field values to Api.call under an action name and reports the result or
 * problem through the shared snackbar. The contents of the input fields live in AppState, so they
 * persist when the user switches tabs. The busy flags and the last returned links are remember
 * state local to each tab and reset once that tab leaves composition. Text shared from outside
 * arrives as sharedText: ToolsScreen switches to the paste tab, and PasteTab copies the text into
 * AppState and then calls onSharedTextConsumed.
 */
package es.norvoria.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import es.norvoria.client.Api
import es.norvoria.client.AppState
import es.norvoria.client.str
import kotlinx.coroutines.launch

/**
 * The host composable owns only the selected tab index and passes AppState, the snackbar and the
 * share callbacks down to the tabs.
 */
@Composable
fun ToolsScreen(
    modifier: Modifier = Modifier,
    state: AppState,
    snackbar: SnackbarHostState,
    sharedText: String?,
    onSharedTextConsumed: () -> Unit
) {
    // rememberSaveable keeps the index across activity recreation; 0 is Paste, 1 is Shorten and
    // any other value falls through to Translate.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on sharedText, so it reruns only when the value changes. A non-null share forces the
    // paste tab so that PasteTab is composed and its own effect can pick the text up, because
    // PasteTab only sees sharedText while it is on screen.
    LaunchedEffect(sharedText) { if (sharedText != null) tab = 0 }
    Column(modifier = modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            // The label order must match the index cases in the when below, since the tab index is
            // the list position.
            listOf("Paste", "Shorten", "Translate").forEachIndexed { i, label ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    text = { Text(label) }
                )
            }
        }
        // Only the selected tab is composed, so the other tabs drop their remember state, such as
        // busy and the last link, when the user leaves them.
        when (tab) {
            0 -> PasteTab(state, snackbar, sharedText, onSharedTextConsumed)
            1 -> ShortenTab(state, snackbar)
            else -> TranslateTab(state, snackbar)
        }
    }
}

/**
 * Paste form: text and lifetime from AppState are sent as the "paste" action, and the returned
 * link is shown and copied.
 */
@Composable
private fun PasteTab(
    state: AppState,
    snackbar: SnackbarHostState,
    sharedText: String?,
    onSharedTextConsumed: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Plain remember state, not saved, so both the busy flag and the shown link start over after
    // recreation or a tab switch.
    var busy by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }

    // Blank shares are ignored. The text goes into AppState before onSharedTextConsumed runs.
    // Consuming changes this effect's key, which cancels it, so the snackbar is shown in the
    // tab's own scope.
    LaunchedEffect(sharedText) {
        if (!sharedText.isNullOrBlank()) {
            state.pasteText = sharedText
            onSharedTextConsumed()
            scope.launch { snackbar.showSnackbar("Text shared to 0wx.") }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) gives this field whatever height the Column has left, so the lifetime field
        // and buttons keep their natural size; this column does not scroll.
        OutlinedTextField(
            value = state.pasteText,
            onValueChange = { state.pasteText = it },
            label = { Text("Text") },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        // The lifetime is sent exactly as typed; the placeholder only suggests a format.
        OutlinedTextField(
            value = state.pasteLifetime,
            onValueChange = { state.pasteLifetime = it },
            label = { Text("Lifetime") },
            placeholder = { Text("e.g. 1d") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    scope.launch {
                        // busy is cleared right after the call returns and before showSnackbar,
                        // which suspends until the snackbar is dismissed, so the buttons re-enable
                        // without waiting for it.
                        busy = true
                        // Parameters go as a map from name to a list of values, one value each
                        // here.
                        val res = Api.call(
                            context, "paste",
                            mapOf("text" to listOf(state.pasteText), "lifetime" to listOf(state.pasteLifetime))
                        )
                        busy = false
                        if (!res.ok) {
                            snackbar.showSnackbar(res.problem())
                        } else {
                            // A response without a "url" key yields "", which keeps LinkResult
                            // hidden.
                            url = res.json!!.str("url", "")
                            // The link is copied at once, so the user does not have to press Copy.
                            clipboard.setText(AnnotatedString(url))
                            snackbar.showSnackbar("Pasted — link copied.")
                        }
                    }
                },
                enabled = !busy && state.pasteText.isNotBlank()
            ) { Text("Paste") }
            // Clears the text and the shown link but keeps the lifetime; it is enabled on
            // isNotEmpty, so whitespace-only text, which disables Paste, can still be cleared.
            OutlinedButton(
                onClick = { state.pasteText = ""; url = "" },
                enabled = !busy && state.pasteText.isNotEmpty()
            ) { Text("Clear") }
        }
        // Shown only after a successful call has stored a non-empty link.
        if (url.isNotEmpty()) LinkResult(url, clipboard, snackbar)
    }
}

/**
 * Shorten form: the same URL and lifetime are sent under one of two actions, and the resulting
 * link is shown and copied.
 */
@Composable
private fun ShortenTab(state: AppState, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var busy by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }

    // Shared by both shorten buttons; the calls differ only in the action name, "tinyurl" or
    // "hugeurl", with identical parameters.
    suspend fun send(action: String) {
        busy = true
        val res = Api.call(
            context, action,
            mapOf("url" to listOf(state.shortenUrl), "lifetime" to listOf(state.shortenLifetime))
        )
        busy = false
        if (!res.ok) {
            snackbar.showSnackbar(res.problem())
        } else {
            // Held in a local so the same value goes to the shown link and to the clipboard.
            val shortLink = res.json!!.str("url", "")
            url = shortLink
            clipboard.setText(AnnotatedString(shortLink))
            snackbar.showSnackbar("Shortened — link copied.")
        }
    }

    // This form scrolls when it does not fit, instead of stretching fields with weight as the
    // other tabs do.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = state.shortenUrl,
            onValueChange = { state.shortenUrl = it },
            label = { Text("URL to shorten") },
            placeholder = { Text("https://…") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = state.shortenLifetime,
            onValueChange = { state.shortenLifetime = it },
            label = { Text("Lifetime") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { scope.launch { send("tinyurl") } },
                enabled = !busy && state.shortenUrl.isNotBlank()
            ) { Text("TinyURL") }
            Button(
                onClick = { scope.launch { send("hugeurl") } },
                enabled = !busy && state.shortenUrl.isNotBlank()
            ) { Text("HugeURL") }
            // Resets the URL and the shown link; the lifetime stays.
            OutlinedButton(
                onClick = { state.shortenUrl = ""; url = "" },
                enabled = !busy && state.shortenUrl.isNotEmpty()
            ) { Text("Clear") }
        }
        if (url.isNotEmpty()) LinkResult(url, clipboard, snackbar)
    }
}

/**
 * Displays a returned link with a Copy button; it has its own coroutine scope because showSnackbar
 * must be launched from the click handler.
 */
@Composable
private fun LinkResult(url: String, clipboard: ClipboardManager, snackbar: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    ListItem(
        headlineContent = { Text(url) },
        trailingContent = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(url)); scope.launch { snackbar.showSnackbar("Copied.") } }) {
                Text("Copy")
            }
        }
    )
}

/**
 * Translate form: source text and target code from AppState go to the "translate" action, and the
 * translation and detected language are written back into AppState, so they persist across tab
 * switches.
 */
@Composable
private fun TranslateTab(state: AppState, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var busy by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    // Pairs of code and display name; choosing an item stores only the code in translateLang.
    val commonLangs = listOf("en" to "English", "de" to "German", "es" to "Spanish", "fr" to "French", "ja" to "Japanese")

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = state.translateSource,
            onValueChange = { state.translateSource = it },
            label = { Text("Text to translate") },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box {
                OutlinedButton(onClick = { expanded = true }) {
                    // Shows the current code whether it came from the menu or was typed in the
                    // field beside it.
                    Text("Into: ${state.translateLang}")
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    for ((code, name) in commonLangs) {
                        DropdownMenuItem(
                            text = { Text("$code ($name)") },
                            onClick = {
                                state.translateLang = code
                                expanded = false
                            }
                        )
                    }
                }
            }
            // Lets the user enter codes not in the menu; trim runs on every edit, so " it "
            // becomes "it".
            OutlinedTextField(
                value = state.translateLang,
                onValueChange = { state.translateLang = it.trim() },
                label = { Text("Lang code") },
                singleLine = true,
                modifier = Modifier.width(110.dp)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        val res = Api.call(
                            context, "translate",
                            mapOf("text" to listOf(state.translateSource), "lang" to listOf(state.translateLang))
                        )
                        busy = false
                        if (!res.ok) {
                            snackbar.showSnackbar(res.problem())
                        } else {
                            // On success both outputs are overwritten, and a missing key becomes
                            // "".
                            val json = res.json!!
                            state.translateOutput = json.str("translation", "")
                            state.translateDetected = json.str("detected", "")
                        }
                    }
                },
                enabled = !busy && state.translateSource.isNotBlank() && state.translateLang.isNotBlank()
            ) { Text("Translate") }
            // Swaps source and output, so source "hola" with output "hello" becomes source "hello"
            // with output "hola"; the language code and detected value are left as they were.
            OutlinedButton(
                onClick = { val t = state.translateSource; state.translateSource = state.translateOutput; state.translateOutput = t },
                enabled = !busy
            ) { Text("↕") }
            // Clears both texts and the detected value but keeps the chosen language code.
            OutlinedButton(
                onClick = { state.translateSource = ""; state.translateOutput = ""; state.translateDetected = "" },
                enabled = !busy && (state.translateSource.isNotEmpty() || state.translateOutput.isNotEmpty())
            ) { Text("Clear") }
        }
        // A detected value of "?" is treated the same as an empty one and hides the line.
        if (state.translateDetected.isNotEmpty() && state.translateDetected != "?") {
            Text(
                "Detected source: ${state.translateDetected}",
                style = MaterialTheme.typography.labelMedium
            )
        }
        // The output is editable, and edits go to AppState, so swap and copy use the edited text.
        OutlinedTextField(
            value = state.translateOutput,
            onValueChange = { state.translateOutput = it },
            label = { Text("Translation") },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        if (state.translateOutput.isNotEmpty()) {
            // Copies the current output, including any manual edits.
            TextButton(onClick = { clipboard.setText(AnnotatedString(state.translateOutput)); scope.launch { snackbar.showSnackbar("Copied.") } }) {
                Text("Copy translation")
            }
        }
    }
}
