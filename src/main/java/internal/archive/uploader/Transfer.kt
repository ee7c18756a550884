package internal.archive.uploader

/** Where the storage stands with an upload session. */
sealed class Position {
  object Complete : Position()
  data class At(val offset: Long) : Position()
}

/**
 * Sends the video from where the storage stands, one [Gcs.CHUNK] at a time, until the storage
 * reports the object complete. [current] runs before each chunk; [progress] gets the bytes held.
 */
internal suspend fun transfer(
  gcs: Gcs,
  total: Long,
  source: VideoReader,
  current: suspend () -> Unit,
  progress: suspend (Long) -> Unit,
) {
  val buffer = ByteArray(Gcs.CHUNK)
  var position = gcs.query()
  while (position is Position.At) {
    val offset = position.offset
    progress(offset)
    current()
    val count = minOf(Gcs.CHUNK.toLong(), total - offset).toInt()
    source.fill(offset, buffer, count)
    position = gcs.send(offset, buffer, count)
  }
}
