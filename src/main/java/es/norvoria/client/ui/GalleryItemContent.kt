/*
 * Draws one gallery grid cell for a given index: it fetches the JSON item, checks its share value
 * against the shared selection set, remembers open and toggle actions, and passes all of them to
 * GalleryCell.
 */
package es.norvoria.client.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.platform.UriHandler
import es.norvoria.client.str
import org.json.JSONObject

class GalleryItemContent(
    private val items: List<JSONObject>,
    private val selected: SnapshotStateSet<String>,
    private val uriHandler: UriHandler,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val share = str(item, "share", "")
        // Reading the snapshot set here makes the cell recompose whenever the selection changes,
        // and items with the same share value show the same state.
        val isSelected = selected.contains(share)
        val onOpen = remember(item, uriHandler, isSelected, share) {
            GalleryOpenAction(selected, item, uriHandler, isSelected, share)
        }
        val onToggle = remember(isSelected, share) {
            GalleryToggleAction(isSelected, selected, share)
        }
        GalleryCell(item, isSelected, onOpen, onToggle)
    }
}
