/*
 * Renders a scrollable list of gallery choices for a fixed set of targets. The top button moves
 * the targets from the picker state into the dialog state. Each known gallery gets a button that
 * launches GalleryPickAction with the id from that gallery's JSON, and a final button launches
 * GalleryAskAction. Every button clears pickGallery first, and a hint appears when no galleries
 * are listed.
 */
package es.norvoria.client.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.norvoria.client.AppState
import es.norvoria.client.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class GalleryScreenColumnContent(
    private val targets: List<JSONObject>,
    private val galleries: SnapshotStateList<JSONObject>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val appState: AppState,
    private val listing: AppState.Paged,
    private val filterParams: Map<String, List<String>>,
    private val pickGallery: MutableState<List<JSONObject>?>,
    private val askGallery: MutableState<List<JSONObject>?>,
    private val selected: SnapshotStateSet<String>,
) : @Composable () -> Unit {
    /**
     * Each onClick clears pickGallery and only then launches its action, so the picker state is
     * reset at once rather than after the coroutine finishes.
     */
    @Composable override fun invoke() {
            // Height is capped at 360 dp and the column scrolls, so a long gallery list stays
            // within that bound.
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Closes the picker and opens the dialog for the same targets.
                TextButton(
                    onClick = {
                        pickGallery.value = null
                        askGallery.value = targets
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("A gallery that does not exist yet…") },
                )
                HorizontalDivider()
                // One button per known gallery; picking one moves the targets there.
                galleries.forEach { g ->
                    TextButton(
                        onClick = {
                            pickGallery.value = null
                            scope.launch { GalleryPickAction(context, snackbar, targets, str(g, "id", ""), appState, selected, listing, filterParams) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { GalleryItemLabel(g) },
                    )
                }
                HorizontalDivider()
                // Shares the first button's label, but instead of handing the targets to
                // askGallery it launches GalleryAskAction directly with them.
                TextButton(
                    onClick = {
                        pickGallery.value = null
                        scope.launch { GalleryAskAction(context, snackbar, targets, appState, selected, listing, filterParams) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("A gallery that does not exist yet…") },
                )
                // The hint shows only while the gallery list is empty; galleries is a snapshot
                // list, so adding entries recomposes this block and removes the hint.
                if (galleries.isEmpty()) {
                    Text(
                        "Use \"Reload galleries\" in the menu above to list them.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
    }
}
