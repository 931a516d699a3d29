/*
 * Turns a per-item span function into an index-based one: it looks up the item by index and calls
 * the function with the given span scope as receiver.
 */
package es.norvoria.client.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.json.JSONObject

class GalleryItemSpan(
    private val span: LazyGridItemSpanScope.(JSONObject) -> GridItemSpan,
    private val items: List<JSONObject>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
