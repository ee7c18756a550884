/*
 * Drives a resumable upload session at url with PUT requests carrying a Content-Range header:
 * query sends an empty body to ask for the current offset, and send uploads one slice. put maps
 * each reply to a Position or to one of the thrown errors.
 */
package internal.archive.uploader

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Gcs(private val client: OkHttpClient, private val url: HttpUrl, private val size: Long) {
    suspend fun query() = put("bytes */$size", ByteArray(0), 0)

    suspend fun send(start: Long, buffer: ByteArray, count: Int): Position {
        // The range is inclusive; start 0 with count 8 gives "bytes 0-7/size".
        return put("bytes $start-${start + count - 1}/$size", buffer, count)
    }

    private suspend fun put(range: String, bytes: ByteArray, count: Int): Position {
        val request = Request.Builder()
            .url(url)
            .header("Content-Range", range)
            .put(bytes.toRequestBody(null, 0, count))
            .build()
        client.newCall(request).response().use { response ->
            return when (response.code) {
                200, 201 -> Position.Complete
                308 -> {
                    val value = response.header("Range")
                    // A Range of "bytes=0-1023" yields At(1024). A missing header yields At(0). An
                    // end past size-1, or any other format, is rejected.
                    Position.At(
                        if (value == null) 0
                        else Regex("""bytes=0-([0-9]+)""").matchEntire(value)
                            ?.groupValues
                            ?.get(1)
                            ?.toLongOrNull()
                            ?.takeIf { it in 0 until size }
                            ?.plus(1)
                            ?: throw Rejected("Invalid GCS byte range")
                    )
                }
                404, 410, 412 -> throw SessionGone()
                else -> httpFailure(response.code)
            }
        }
    }

    companion object {
        const val CHUNK = 8 * 1024 * 1024
    }
}
