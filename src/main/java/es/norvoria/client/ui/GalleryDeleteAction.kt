/*
 * Deletes a batch of shares through the delete API call, reports the result in a snackbar, and on
 * success refreshes gallery state and the listing.
 */
package es.norvoria.client.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateSet

import es.norvoria.client.Api
import es.norvoria.client.AppState

/** Deletes the given shares and reports the outcome, using [label] in the snackbar. */
suspend fun GalleryDeleteAction(
    context: Context,
    shares: List<String>,
    snackbar: SnackbarHostState,
    label: String,
    appState: AppState,
    selected: SnapshotStateSet<String>,
    listing: AppState.Paged,
    filterParams: Map<String, List<String>>,
) {
    val reply = Api.call(context, "delete", mapOf("share" to shares))
    // showSnackbar suspends until the snackbar is dismissed, so the refresh below waits for it.
    snackbar.showSnackbar(if (reply.ok) "Deleted $label." else reply.problem())
    if (reply.ok) { appState.galleriesChanged(); reloadListing(selected, listing, filterParams) }
}
