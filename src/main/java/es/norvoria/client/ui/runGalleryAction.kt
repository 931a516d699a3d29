package es.norvoria.client.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import es.norvoria.client.Api
import es.norvoria.client.AppState
import es.norvoria.client.str

/**
 * Unpublishes a [published] gallery, or else publishes it and copies its public link; on success
 * the galleries and the paged list are refreshed.
 */
suspend fun runGalleryAction(
    context: Context,
    id: String,
    published: Boolean,
    clipboard: ClipboardManager,
    snackbar: SnackbarHostState,
    state: AppState,
    paged: AppState.Paged,
) {
    val res = Api.call(context, if (published) "unpublish" else "publish", mapOf("g" to listOf(id)))
    if (!res.ok) {
        snackbar.showSnackbar(res.problem())
        return
    }
    state.galleriesChanged()
    paged.refresh()
    val url = res.json!!.str("url", "")
    if (!published && url.isNotEmpty()) clipboard.setText(AnnotatedString(url))
    snackbar.showSnackbar(if (published) "Unpublished." else "Published — link copied.")
}
