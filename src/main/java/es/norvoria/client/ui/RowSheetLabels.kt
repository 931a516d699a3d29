/*
 * Holds the row sheet's fixed texts: three entry labels, three snackbar notices and the publish
 * entry's label. Each notice suspends its caller until the snackbar is dismissed, and the tests
 * match these strings exactly.
 */
package es.norvoria.client.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The row sheet's entry labels. */
object RowSheetLabels {
    const val open = "Open"
    const val copyLink = "Copy link"
    const val delete = "Delete"
}

/**
 * Shown when Open is tapped on a gallery row, as ListsTest expects.
 */
suspend fun showNoHttpLink(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("This row has no web link to open.")
}

suspend fun showNothingToCopy(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("This row has no link to copy.")
}

suspend fun showLinkCopied(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Link copied.")
}

/** The gallery entry offers the opposite of its current state. */
@Composable
fun PublishedLabel(published: Boolean) {
    Text(if (published) "Unpublish" else "Publish")
}
