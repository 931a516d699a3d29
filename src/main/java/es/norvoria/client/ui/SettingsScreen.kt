/*
 * Shows a settings screen for editing the instance URL and API key and for testing them against
 * the server. Both text fields hold local Compose state, seeded once from Settings and written
 * back only when Save or Test connection is pressed. Testing first stores the edited values and
 * then calls "whoami". It then updates the stored files-per-call limit, shows a line with the
 * limits, and forces a gallery reload on the shared AppState when a key is in use.
 */
package es.norvoria.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import es.norvoria.client.Api
import es.norvoria.client.AppState
import es.norvoria.client.Settings
import es.norvoria.client.humanBytes
import es.norvoria.client.str
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(modifier: Modifier = Modifier, state: AppState, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one Settings instance across recompositions instead of building a new one on
    // every redraw.
    val settings = remember { Settings(context) }

    // The initial value is read only on first composition, so changes made to Settings elsewhere
    // do not refresh these fields while the screen stays composed.
    var url by remember { mutableStateOf(settings.url) }
    var key by remember { mutableStateOf(settings.key) }
    var showKey by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // An empty report hides the limits line below, so nothing shows until a test returns a limits
    // object.
    var report by remember { mutableStateOf("") }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)

        OutlinedTextField(
            value = url, onValueChange = { url = it }, singleLine = true,
            label = { Text("Instance URL") }, modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = key, onValueChange = { key = it }, singleLine = true,
            label = { Text("API key (empty = anonymous)") },
            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showKey = !showKey }) {
                    Icon(
                        if (showKey) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showKey) "Hide" else "Show",
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                settings.url = url; settings.key = key
                scope.launch { snackbar.showSnackbar("Saved.") }
            }) { Text("Save") }

            // While busy is true the button is disabled, which keeps a second test from starting
            // while one is still running.
            OutlinedButton(enabled = !busy, onClick = {
                settings.url = url; settings.key = key
                scope.launch {
                    busy = true
                    val r = Api.call(context, "whoami")
                    // busy is cleared before any snackbar is shown, because showSnackbar suspends
                    // until the message is dismissed and would otherwise keep the button disabled
                    // that long.
                    busy = false
                    if (!r.ok) { snackbar.showSnackbar(r.problem()); return@launch }
                    // The !! throws if a result marked ok carries no JSON body.
                    val j = r.json!!
                    // A reply without an "anonymous" field is treated as anonymous, so no gallery
                    // reload happens.
                    val anon = j.optBoolean("anonymous", true)
                    // If the reply has no limits object, the report from an earlier test stays on
                    // screen unchanged.
                    j.optJSONObject("limits")?.let { l ->
                        val cap = l.optInt("files_per_call", 0)
                        // A missing or zero cap keeps the stored value. For example,
                        // files_per_call 5 stores 5, and the report then reads "Up to 5 file(s)
                        // per upload".
                        if (cap > 0) settings.filesPerCall = cap
                        report = buildString {
                            append("Up to ${settings.filesPerCall} file(s) per upload")
                            // A missing upload_bytes field reads as 0 through optLong's default.
                            append(", ${humanBytes(l.optLong("upload_bytes"))} each")
                        }
                    }
                    // The forced gallery reload happens only when signed in with a key.
                    if (!anon) state.loadGalleries(force = true)
                    snackbar.showSnackbar(
                        if (anon) "No key: anonymous." else "Key works — signed in as ${str(j, "user", "?")}"
                    )
                }
            }) { Text("Test connection") }
        }

        if (report.isNotEmpty()) Text(report, style = MaterialTheme.typography.bodyMedium)

        HorizontalDivider()
        // This is fixed text and does not depend on any state.
        Text(
            "The key is kept in this app's private storage. It is not encrypted at rest, " +
                "which on an ordinary device means it is readable by this app and nothing else.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
