package es.norvoria.client.ui

/**
 * Key function that always returns null for any item.
 */
object GalleryItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
