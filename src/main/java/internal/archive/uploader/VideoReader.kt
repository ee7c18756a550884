/*
 * Fills a caller's buffer with exactly count bytes read from the given stream offset. It tracks
 * the position in at, so sequential calls need no repositioning. A stream that ends early raises
 * Rejected.
 */
package internal.archive.uploader

import java.io.Closeable
import java.io.InputStream
import java.nio.channels.FileChannel

/**
 * Reads the video stream at requested offsets. Moves through the stream's channel when one can be
 * positioned; otherwise skips forward, reopening the stream first to move backward.
 */
class VideoReader(
  private val open: () -> InputStream,
  private val seek: (InputStream) -> FileChannel?,
) : Closeable {
  private var stream: InputStream? = null
  private var at = 0L

  fun fill(offset: Long, target: ByteArray, count: Int) {
    if (stream == null) stream = open()
    if (at != offset) {
      // Any failure from seek or position counts as not positioned, so the reader falls back to
      // skipping.
      val positioned = runCatching { seek(stream!!)?.position(offset) != null }.getOrDefault(false)
      if (positioned) {
        at = offset
      } else {
        // The stream only moves forward. For example, offset 4 with at 10 reopens the stream and
        // skips from 0.
        if (offset < at) {
          stream!!.close()
          stream = open()
          at = 0
        }
        while (at < offset) {
          // skip may return 0 before the end, so a read into target then advances, and the fill
          // below overwrites those bytes.
          val skipped = runCatching { stream!!.skip(offset - at) }.getOrDefault(0L)
          if (skipped > 0) {
            at += skipped
            continue
          }
          val read = stream!!.read(target, 0, minOf(target.size.toLong(), offset - at).toInt())
          if (read <= 0) throw Rejected("Video is shorter than its selected size")
          at += read
        }
      }
    }
    var filled = 0
    while (filled < count) {
      val read = stream!!.read(target, filled, count - filled)
      if (read <= 0) throw Rejected("Video is shorter than its selected size")
      filled += read
      at += read
    }
  }

  override fun close() {
    stream?.close()
  }
}
