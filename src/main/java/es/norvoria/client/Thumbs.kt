package es.norvoria.client

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Thumbnails of gallery files, fetched from the row's thumb URL. */
object Thumbs {
    /** Null when there is no URL, the fetch fails or the bytes are no image. */
    suspend fun of(url: String?): ImageBitmap? {
        val bytes = Api.fetchBytes(url ?: return null) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}
