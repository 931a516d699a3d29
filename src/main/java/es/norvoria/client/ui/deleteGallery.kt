package es.norvoria.client.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import es.norvoria.client.Api
import es.norvoria.client.AppState

/**
 * Delete a gallery without its files, then refresh the galleries and the
 * paged list on success.
 */
suspend fun deleteGallery(
    context: Context,
    id: String,
    snackbar: SnackbarHostState,
    state: AppState,
    paged: AppState.Paged
) {
    // Only the gallery id is sent, with no "withfiles" key, so the call differs from
    // deleteGalleryWithFiles only here.
    val params = mapOf("g" to listOf(id))
    val res = Api.call(context, "delete", params)
    snackbar.showSnackbar(if (res.ok) "Gallery deleted." else res.problem())
    // On failure nothing is refreshed, and the snackbar shows the problem text instead.
    if (res.ok) {
        state.galleriesChanged()
        paged.refresh()
    }
}
