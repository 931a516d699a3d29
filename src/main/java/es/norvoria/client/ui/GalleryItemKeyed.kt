package es.norvoria.client.ui

/** Maps an item index to the key of the item at that index. */
class GalleryItemKeyed<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * [i] must be a valid index into [items], or this throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
