package es.norvoria.client.ui

/**
 * Content type function that returns null for any item, so all cells share one type.
 */
object GalleryItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
