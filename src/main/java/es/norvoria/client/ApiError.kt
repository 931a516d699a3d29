package es.norvoria.client

/** A failed API call: the HTTP status (0 when none came back) and the server's problem text. */
class ApiError(val status: Int, override val message: String?) : Exception(message)
