package internal.archive.uploader

/** The upload cannot go on as it is; its message is shown to the user. Not retried. */
class Rejected(message: String) : Exception(message)

/** The storage no longer knows the upload session; a new one is needed. */
class SessionGone : Exception()

/** The row changed revision or stage while a transfer ran, so the transfer stops quietly. */
class Obsolete : Exception()

/** Busy or unavailable servers are retried; any other unexpected code rejects the upload. */
internal fun httpFailure(code: Int): Nothing =
  if (code == 408 || code == 429 || code >= 500) throw Transient("Server unavailable (HTTP $code)")
  else throw Rejected("The server refused the upload (HTTP $code)")
