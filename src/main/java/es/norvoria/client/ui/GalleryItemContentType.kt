/*
 * Maps a grid index to its item's content type through the supplied function.
 */
package es.norvoria.client.ui

import org.json.JSONObject

class GalleryItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
