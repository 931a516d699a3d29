package es.norvoria.client.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateSet

import es.norvoria.client.AppState

import org.json.JSONObject

/** Moves the targets into a new gallery that the server makes without a name from the app. */
suspend fun GalleryAskAction(
    context: Context,
    snackbar: SnackbarHostState,
    targets: List<JSONObject>,
    appState: AppState,
    selected: SnapshotStateSet<String>,
    listing: AppState.Paged,
    filterParams: Map<String, List<String>>,
) {
    // Neither an id nor a name: only the shares are sent.
    move(context, snackbar, targets, null, null) {
        appState.galleriesChanged()
        reloadListing(selected, listing, filterParams)
    }
}
