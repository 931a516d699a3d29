package es.norvoria.client.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import es.norvoria.client.Api
import es.norvoria.client.AppState

/**
 * Delete a gallery together with its files ("withfiles"), then refresh
 * the galleries and the paged list on success.
 */
suspend fun deleteGalleryWithFiles(
    context: Context,
    id: String,
    snackbar: SnackbarHostState,
    state: AppState,
    paged: AppState.Paged
) {
    // Each parameter carries a list of values, and the flag is sent as the string "true".
    val params = mapOf("g" to listOf(id), "withfiles" to listOf("true"))
    val res = Api.call(context, "delete", params)
    snackbar.showSnackbar(if (res.ok) "Deleted." else res.problem())
    if (res.ok) {
        // Both refreshes run only on success; a failed call leaves the cached galleries and the
        // list as they were.
        state.galleriesChanged()
        paged.refresh()
    }
}
