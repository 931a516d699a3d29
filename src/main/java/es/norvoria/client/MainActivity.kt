package es.norvoria.client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import es.norvoria.client.ui.GalleryScreen
import es.norvoria.client.ui.ListsScreen
import es.norvoria.client.ui.SettingsScreen
import es.norvoria.client.ui.ToolsScreen
import es.norvoria.client.ui.UploadScreen

/** The app's start: a bottom bar with every [Destination], and what other apps share into it. */
class MainActivity : ComponentActivity() {

    // Made with this activity's own Application (the shared default factory keeps the first one it saw).
    private val state: AppState by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /** Files and text shared into the app, held until their screen takes them. */
    private var shared by mutableStateOf<List<Uri>>(emptyList())
    private var sharedText by mutableStateOf<String?>(null)
    private var destination by mutableStateOf(Destination.Upload)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has taken its share already, and goes back to its tab.
        if (savedInstanceState == null) take(intent)
        else destination = Destination.valueOf(savedInstanceState.getString("tab", destination.name))
        setContent {
            val snackbar = remember { SnackbarHostState() }
            MaterialTheme {
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbar) },
                    bottomBar = {
                        NavigationBar {
                            Destination.entries.forEach { d ->
                                NavigationBarItem(
                                    selected = destination == d,
                                    onClick = { destination = d },
                                    icon = { Icon(d.icon, contentDescription = null) },
                                    label = { Text(d.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    val modifier = Modifier.padding(padding)
                    when (destination) {
                        Destination.Upload -> UploadScreen(modifier, state, shared, snackbar) { shared = emptyList() }
                        Destination.Gallery -> GalleryScreen(modifier, state, snackbar)
                        Destination.Lists -> ListsScreen(modifier, state, snackbar)
                        Destination.Tools -> ToolsScreen(modifier, state, snackbar, sharedText) { sharedText = null }
                        Destination.Settings -> SettingsScreen(modifier, state, snackbar)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", destination.name)
    }

    // A share while the app runs (singleTop) arrives here; public, so that a test can hand one over.
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    /** Files go to Upload; text without files goes to Tools' Paste tab. */
    private fun take(intent: Intent) {
        val files = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> return
        }
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (files.isNotEmpty()) {
            shared = files
            destination = Destination.Upload
        } else if (text != null) {
            sharedText = text
            destination = Destination.Tools
        }
    }
}
