package es.norvoria.client.ui

import org.json.JSONObject

/** One tab of the Lists screen: its label, the list action, the reply's row key and how a row reads. */
class Listing(
    val label: String,
    val action: String,
    val key: String,
    val paged: Boolean,
    val title: (JSONObject) -> String,
    val subtitle: (JSONObject) -> String,
)
