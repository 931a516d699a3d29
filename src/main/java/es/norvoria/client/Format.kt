package es.norvoria.client

import org.json.JSONObject

/** Human-readable byte count in binary units. */
fun humanBytes(n: Long?): String {
    if (n == null || n < 0) return "?"
    if (n == 0L) return "0 B"
    val units = listOf("B", "KiB", "MiB", "GiB", "TiB")
    var value = n.toDouble()
    var i = 0
    // Stops at TiB, so 1536 gives "1.5 KiB" and anything from 1024 TiB up stays in TiB.
    while (value >= 1024 && i < units.size - 1) {
        value /= 1024
        i++
    }
    // String.format uses the default locale, so the decimal separator may be a comma.
    return if (i == 0) "$n B" else String.format("%.1f %s", value, units[i])
}

fun JSONObject.str(name: String, fallback: String = "?"): String {
    // Missing, null and empty values all give the fallback.
    if (!has(name) || isNull(name)) return fallback
    val v = optString(name, "")
    return v.ifEmpty { fallback }
}

fun JSONObject.strOrNull(name: String): String? {
    if (!has(name) || isNull(name)) return null
    val v = optString(name, "")
    return v.ifEmpty { null }
}

fun JSONObject.longOrNull(name: String): Long? =
    if (!has(name) || isNull(name)) null else optLong(name)

fun JSONObject.intOr(name: String, fallback: Int): Int =
    if (!has(name) || isNull(name)) fallback else optInt(name, fallback)

/** All JSON objects in an array field, skipping anything malformed. */
fun JSONObject.rows(name: String): List<JSONObject> {
    val arr = optJSONArray(name) ?: return emptyList()
    val out = ArrayList<JSONObject>()
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(out::add)
    return out
}

/** The same lookups, called as plain functions (renamed on the JVM, where they clash with the extensions). */
@JvmName("strOf")
fun str(o: JSONObject, name: String, fallback: String = "?"): String = o.str(name, fallback)

@JvmName("strOrNullOf")
fun strOrNull(o: JSONObject, name: String): String? = o.strOrNull(name)

@JvmName("longOrNullOf")
fun longOrNull(o: JSONObject, name: String): Long? = o.longOrNull(name)
