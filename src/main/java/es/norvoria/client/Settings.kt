package es.norvoria.client

import android.content.Context

/** The server's URL, the API key and the files-per-upload limit, kept in the app's private preferences. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(value) = prefs.edit().putString("url", value).apply()

    var key: String
        get() = prefs.getString("key", "") ?: ""
        set(value) = prefs.edit().putString("key", value).apply()

    /** Until a connection test reads the server's limit, at most 10 files go into one upload. */
    var filesPerCall: Int
        get() = prefs.getInt("files_per_call", 10)
        set(value) = prefs.edit().putInt("files_per_call", value).apply()
}
