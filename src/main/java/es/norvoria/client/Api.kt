/*
 * Sends form posts to a server whose address and bearer key come from Settings, and turns each
 * answer into a Reply. call builds the field map with action first and picks URL-encoded or
 * multipart encoding depending on whether files are attached. It then reads the status and body
 * and parses them as JSON. Transport errors, empty bodies and non-JSON bodies all become failed
 * Replies rather than exceptions. uploadMany wraps call and throws on failure, while fetchBytes is
 * a separate GET without the bearer header that yields null on any failure.
 */
package es.norvoria.client

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * OWX HTTP API client.
 *   POST {url} with form fields; auth via Authorization: Bearer {key}.
 *   The reply is JSON: {"ok": true, ...} or {"ok": false, "error": "...", "message": "..."}.
 * The `action` field picks what the server does, and repeated `file` fields attach images.
 */
object Api {

    private val repeatable = setOf("file", "share", "g", "otl")

    /**
     * For error "bad_key" and message "Key expired.", problem() gives "bad_key — Key expired.";
     * with error "bad_key" and message "", it gives just "bad_key".
     */
    data class Reply(val ok: Boolean, val json: JSONObject?, val error: String? = null, val message: String? = null, val status: Int = 0) {
        // Falls back to "Failed." only when both error and message are null or empty.
        fun problem() = listOfNotNull(error, message).filter { it.isNotEmpty() }.joinToString(" — ").ifEmpty { "Failed." }
    }

    /**
     * @param action  the API action name
     * @param params  text fields; each value in a field's list is sent as its own field, empty values are dropped.
     * @param files   image URIs to attach as repeated `file` fields.
     */
    suspend fun call(
        context: Context,
        action: String,
        params: Map<String, List<String>> = emptyMap(),
        files: List<Uri> = emptyList(),
    ): Reply = withContext(Dispatchers.IO) {
        val settings = Settings(context)
        val base = settings.url
        val key = settings.key

        // A linked map keeps insertion order, so action is the first field written in the
        // URL-encoded body and the first part in the multipart body.
        val fields = linkedMapOf<String, List<String>>(
            "action" to listOf(action),
        )
        for ((k, v) in params) {
            // Empty strings are dropped, and a key whose list ends up empty is left out entirely,
            // so uploadMany sends no field for a blank title, description or gallery.
            val clean = v.filter { it.isNotEmpty() }
            if (clean.isEmpty()) continue
            fields[k] = clean
        }

        try {
            val conn = (URL(base).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "0wx-android")
                if (key.isNotEmpty()) setRequestProperty("Authorization", "Bearer $key")
                // A 3xx reply is not followed; its code falls outside 200..299, so the body is
                // read from errorStream.
                instanceFollowRedirects = false
            }

            if (files.isEmpty()) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(urlencoded(fields)) }
            } else {
                // toULong keeps the random value unsigned so the hex has no minus sign, giving
                // "----0wx" plus up to 16 hex digits.
                val boundary = "----0wx${Random.nextLong().toULong().toString(16)}"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.outputStream.use { out -> writeMultipart(context, out, boundary, fields, files) }
            }

            val code = conn.responseCode
            // errorStream can be null, which leaves body empty and ends in the empty_response
            // reply below.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()

            if (body.isBlank()) {
                return@withContext Reply(false, null, "empty_response", "The server answered $code with nothing in it.")
            }
            val json = try { JSONObject(body) } catch (e: Exception) {
                // Only the first 400 characters of a non-JSON body are kept as the message.
                return@withContext Reply(false, null, "not_json", body.take(400))
            }
            // A missing or non-boolean "ok" counts as failure, and error then defaults to
            // "unknown" when the JSON has none.
            val ok = json.optBoolean("ok", false)
            Reply(
                ok = ok,
                json = json,
                error = if (ok) null else json.optString("error", "unknown"),
                message = if (ok) null else json.optString("message", ""),
                status = code,
            )
        } catch (e: IOException) {
            // MalformedURLException is an IOException, so a badly formed URL also lands here;
            // other exception types propagate to the caller.
            Reply(false, null, "unreachable", "Could not reach $base: ${e.message}")
        }
    }

    /**
     * Each value becomes its own pair: action=[upload], tag=[a b, c] gives
     * "action=upload&tag=a+b&tag=c", since URLEncoder turns spaces into "+".
     */
    private fun urlencoded(fields: Map<String, List<String>>): ByteArray =
        fields.entries.joinToString("&") { (k, vs) ->
            vs.joinToString("&") { v -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
        }.toByteArray(Charsets.UTF_8)

    private fun writeMultipart(context: Context, out: OutputStream, b: String, fields: Map<String, List<String>>, files: List<Uri>) {
        // Writes go through a buffer, so the flush at the end is what pushes them out before the
        // caller's use block closes the connection stream.
        val w = DataOutputStream(out.let { if (it is BufferedOutputStream) it else BufferedOutputStream(it) })
        fun line(s: String) { w.write(s.toByteArray(Charsets.UTF_8)); w.write("\r\n".toByteArray()) }
        for ((name, vals) in fields) for (v in vals) {
            line("--$b")
            line("Content-Disposition: form-data; name=\"$name\"")
            // The empty line ends the part headers; the value follows, then CRLF before the next
            // boundary.
            line("")
            w.write(v.toByteArray(Charsets.UTF_8)); w.write("\r\n".toByteArray())
        }
        for (uri in files) {
            val fname = displayName(context, uri)
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            line("--$b")
            // Every attachment uses the field name "file"; double quotes are stripped from the
            // name so they cannot end the quoted filename early.
            line("Content-Disposition: form-data; name=\"file\"; filename=\"${fname.replace("\"", "")}\"")
            line("Content-Type: $mime")
            line("")
            // If the resolver returns no stream, the part is sent with an empty body.
            context.contentResolver.openInputStream(uri)?.use { it.copyTo(w, 65536) }
            w.write("\r\n".toByteArray())
        }
        // The trailing "--" marks the final boundary of the body.
        line("--$b--")
        w.flush()
    }

    /** One uploaded file, as the upload reply lists it. */
    data class Uploaded(val url: String?)

    /**
     * Sends all [uris] in one upload call with the batch's title, description and gallery name.
     * @throws ApiError when the server refuses the batch or can't be reached.
     */
    suspend fun uploadMany(context: Context, uris: List<Uri>, title: String, description: String, gallery: String): List<Uploaded> {
        val fields = mapOf("title" to listOf(title), "description" to listOf(description), "gallery" to listOf(gallery))
        val r = call(context, "upload", fields, uris)
        /**
         * status is 0 when the failure came from an empty, non-JSON or unreachable reply, since
         * only the parsed-JSON path sets it.
         */
        if (!r.ok) throw ApiError(r.status, r.problem())
        /**
         * json is non-null here because ok can only be true after the body parsed as JSON.
         */
        return r.json!!.rows("files").map { Uploaded(it.strOrNull("url")) }
    }

    fun displayName(context: Context, uri: Uri): String {
        return when (uri.scheme) {
            "file" -> uri.lastPathSegment ?: "file"
            else -> {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c ->
                        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // The return inside use is a non-local return from displayName, and use
                        // still closes the cursor. A null cursor, missing column, empty result or
                        // blank name falls through to the last path segment, then to "file".
                        if (i >= 0 && c.moveToFirst()) {
                            val name = c.getString(i)
                            if (!name.isNullOrBlank()) return name
                        }
                    }
                uri.lastPathSegment ?: "file"
            }
        }
    }

    fun sizeOf(context: Context, uri: Uri): Long? {
        return context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.SIZE)
                // Null results when the query gives no cursor, the column is absent, there are no
                // rows, or the size is null.
                if (i >= 0 && c.moveToFirst() && !c.isNull(i)) return c.getLong(i)
                null
            }
    }

    /** Fetch a remote URL's bytes. Returns null on any failure. */
    suspend fun fetchBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "0wx-android")
            }
            val code = conn.responseCode
            // Redirects follow the connection's default here, and no Authorization header is sent.
            if (code !in 200..299) { conn.disconnect(); return@withContext null }
            val out = ByteArrayOutputStream()
            conn.inputStream.use { it.copyTo(out) }
            conn.disconnect()
            out.toByteArray()
        } catch (_: Exception) { null }
    }
}
