/*
 * Holds the view-model state shared by the app's screens: the gallery collections, the current
 * gallery filter, paged result lists for each list endpoint, and text for the tools. Loads run in
 * viewModelScope through Api.call and write Compose snapshot state, so the UI recomposes on each
 * change. Paged keeps a next page number and an exhausted flag. Its more appends pages until the
 * server's page count is reached, and reset or refresh clears it and cancels any fetch in flight.
 * chooseGallery resets the gallery pager so the next fetch starts again from page one.
 */
package es.norvoria.client

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Top-level state shared across the tabs.
 */
class AppState(app: Application) : AndroidViewModel(app) {

    val context get() = getApplication<Application>()

    /** User's gallery collections, fetched once and refreshed on demand. */
    val galleries = mutableStateListOf<JSONObject>()
    /**
     * Set only after a successful fetch, so later calls can skip the request.
     */
    var galleriesLoaded by mutableStateOf(false)
        private set
    var galleriesLoading by mutableStateOf(false)
        private set

    /** Gallery the gallery tab is filtered to, and its display label. */
    var galleryFilter by mutableStateOf("all")
        private set
    var galleryFilterLabel by mutableStateOf("All files")
        private set

    /**
     * This is a separate pager from lists["listfiles"], so the gallery tab's rows and page
     * position are not shared with the files list.
     */
    val gallery = Paged("listfiles", "files", paged = true)
    val lists: Map<String, Paged> = mapOf(
        "listfiles" to Paged("listfiles", "files", paged = true),
        "listpastes" to Paged("listpastes", "pastes", paged = true),
        "listurls" to Paged("listurls", "urls", paged = true),
        "listotl" to Paged("listotl", "otl", paged = true),
        "listgalleries" to Paged("listgalleries", "galleries", paged = false),
    )

    fun loadGalleries(force: Boolean = false, then: (() -> Unit)? = null) {
        // A call made while a load is running returns without invoking then, so that callback is
        // dropped.
        if (galleriesLoading) return
        // Collections that are already loaded skip the request unless force is set, and then still
        // runs.
        if (galleriesLoaded && !force) {
            then?.invoke()
            return
        }
        // With no API key stored, no request is made, the callback still runs and galleriesLoaded
        // stays false.
        if (Settings(context).key.isEmpty()) {
            then?.invoke()
            return
        }
        galleriesLoading = true
        viewModelScope.launch {
            val r = Api.call(context, "listgalleries")
            // This is cleared before the result is checked, so a failed call can be retried; on
            // failure the old list and the loaded flag are kept.
            galleriesLoading = false
            if (r.ok) {
                galleries.clear()
                galleries.addAll(r.json!!.rows("galleries"))
                galleriesLoaded = true
            }
            then?.invoke()
        }
    }

    /** Reloads the gallery collections after they have changed. */
    fun galleriesChanged() = loadGalleries(force = true)

    fun chooseGallery(id: String, label: String) {
        // Choosing the current filter again keeps the loaded rows instead of resetting them.
        if (galleryFilter == id) return
        galleryFilter = id
        galleryFilterLabel = label
        gallery.reset()
    }

    /**
     * Pagination shared by the gallery and every list tab. "page" is the most
     * recently retrieved page.
     */
    inner class Paged(
        val action: String,
        val key: String,
        /** Whether the endpoint takes a page parameter; otherwise everything comes at once. */
        val paged: Boolean,
    ) {
        val rows = mutableStateListOf<JSONObject>()
        var loading by mutableStateOf(false)
            private set
        var exhausted by mutableStateOf(false)
            private set
        var error by mutableStateOf<String?>(null)
            private set

        private var next = 1
        private var job: Job? = null

        /** Also drops a page still in flight, so its reply can't land in the cleared rows. */
        fun reset() {
            job?.cancel()
            loading = false
            rows.clear()
            next = 1
            exhausted = false
            error = null
        }

        fun refresh(extra: Map<String, List<String>> = emptyMap()) {
            reset()
            more(extra)
        }

        /** Fetches the next page, unless one is in flight or there is none left. */
        fun more(extra: Map<String, List<String>> = emptyMap()) {
            if (loading || exhausted) return
            loading = true
            job = viewModelScope.launch {
                // Copies extra so that adding the page key leaves the caller's map unchanged.
                val params = HashMap(extra)
                if (paged) params["page"] = listOf("$next")
                val r = Api.call(context, action, params)
                // This is cleared before the result check, so after a failure more can fetch the
                // same page again; exhausted stays false.
                loading = false
                if (!r.ok) {
                    error = r.problem()
                    return@launch
                }
                error = null
                val json = r.json!!
                val got = json.rows(key)
                rows.addAll(got)
                // An unpaged endpoint returns everything in one reply, so the first success ends
                // the list.
                if (!paged) {
                    exhausted = true
                } else {
                    // Missing fields fall back to one page and to the requested page number. For
                    // example, page 2 of a reply with pages 3 leaves exhausted false and next 3,
                    // while page 3 of 3 ends the list.
                    val pages = json.intOr("pages", 1)
                    val current = json.intOr("page", next)
                    // An empty page also ends paging, even when the server reports more pages.
                    exhausted = got.isEmpty() || current >= pages
                    next = current + 1
                }
            }
        }

        fun forget(predicate: (JSONObject) -> Boolean) {
            // Removes rows locally without refetching, and next is kept, so later pages continue
            // from the same position.
            rows.removeAll(predicate)
        }
    }

    /* -------------------------- transient tool state -------------------------- */

    var translateSource by mutableStateOf("")
    var translateOutput by mutableStateOf("")
    var translateDetected by mutableStateOf("")
    var translateLang by mutableStateOf("en")

    var pasteText by mutableStateOf("")
    var pasteLifetime by mutableStateOf("")

    var shortenUrl by mutableStateOf("")
    var shortenLifetime by mutableStateOf("")
}
