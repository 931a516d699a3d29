/*
 * Enumerates the five bottom-bar sections, pairing each with the label shown on its tab and a
 * Material icon; the declaration order sets the ordinals.
 */
package es.norvoria.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Top-level sections reachable from the bottom bar. */
enum class Destination(val label: String, val icon: ImageVector) {
    Upload("Upload", Icons.Filled.CloudUpload),
    Gallery("Gallery", Icons.Filled.GridView),
    Lists("Lists", Icons.AutoMirrored.Filled.List),
    Tools("Tools", Icons.Filled.Build),
    Settings("Settings", Icons.Filled.Settings),
}
