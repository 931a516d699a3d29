package es.norvoria.client.ui

import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.platform.UriHandler
import es.norvoria.client.str
import org.json.JSONObject

/** A cell's tap: while files are selected it toggles the cell, otherwise it opens the file's http link. */
class GalleryOpenAction(
    private val selected: SnapshotStateSet<String>,
    private val item: JSONObject,
    private val uriHandler: UriHandler,
    private val isSelected: Boolean,
    private val share: String,
) : () -> Unit {
    override fun invoke() {
        if (selected.isNotEmpty()) return GalleryToggleAction(isSelected, selected, share)()
        val url = str(item, "url", "")
        if (url.startsWith("http")) uriHandler.openUri(url)
    }
}

/** A cell's long press: adds the share to the selection, or removes it when it is already there. */
class GalleryToggleAction(
    private val isSelected: Boolean,
    private val selected: SnapshotStateSet<String>,
    private val share: String,
) : () -> Unit {
    override fun invoke() {
        if (isSelected) selected.remove(share) else selected.add(share)
    }
}
