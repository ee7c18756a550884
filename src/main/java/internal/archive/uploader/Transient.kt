/*
 * IOException carrying only a message; it adds no fields or behavior of its own.
 */
package internal.archive.uploader

import java.io.IOException

class Transient(message: String) : IOException(message)
