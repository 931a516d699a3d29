package es.norvoria.client.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import es.norvoria.client.Api
import es.norvoria.client.AppState

/** Run a delete call and refresh the paged list on success. */
suspend fun deleteAndRefresh(
    context: Context,
    params: Map<String, List<String>>,
    snackbar: SnackbarHostState,
    paged: AppState.Paged
) {
    val res = Api.call(context, "delete", params)
    // showSnackbar suspends until the snackbar is dismissed, so the refresh runs only after that.
    snackbar.showSnackbar(if (res.ok) "Deleted." else res.problem())
    if (res.ok) paged.refresh()
}
