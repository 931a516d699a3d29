package es.norvoria.client.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateSet

import es.norvoria.client.AppState

import org.json.JSONObject

/** Moves the targets into the gallery [wanted], then refreshes the galleries. */
suspend fun GalleryMoveAction(
    context: Context,
    snackbar: SnackbarHostState,
    targets: List<JSONObject>,
    wanted: String,
    appState: AppState,
    selected: SnapshotStateSet<String>,
    listing: AppState.Paged,
    filterParams: Map<String, List<String>>,
) {
    // With no id, [wanted] names the gallery; the block refreshes gallery state.
    move(context, snackbar, targets, wanted, null) {
        // The change is signalled before the reload starts.
        appState.galleriesChanged()
        reloadListing(selected, listing, filterParams)
    }
}
