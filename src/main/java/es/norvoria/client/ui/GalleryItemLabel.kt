package es.norvoria.client.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import es.norvoria.client.str
import org.json.JSONObject

/** A gallery's entry in the move picker: its name and how many files it holds. */
@Composable
fun GalleryItemLabel(g: JSONObject) {
    Text("${str(g, "name", "?")} (${str(g, "files", "0")})")
}
