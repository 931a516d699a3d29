package es.norvoria.client.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateSet

import es.norvoria.client.AppState

import org.json.JSONObject

/** Moves the targets into the known gallery with id [galleryId], then refreshes the galleries. */
suspend fun GalleryPickAction(
    context: Context,
    snackbar: SnackbarHostState,
    targets: List<JSONObject>,
    galleryId: String,
    appState: AppState,
    selected: SnapshotStateSet<String>,
    listing: AppState.Paged,
    filterParams: Map<String, List<String>>,
) {
    move(context, snackbar, targets, null, galleryId) {
        // The galleries' file counts change with the move.
        appState.galleriesChanged()
        reloadListing(selected, listing, filterParams)
    }
}
