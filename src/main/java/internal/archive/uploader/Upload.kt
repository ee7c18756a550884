package internal.archive.uploader

import java.util.UUID

/**
 * One selected file tracked through its upload, with its progress, [stage] and status [detail].
 */
data class Upload(
  val id: Int = 0,
  val key: String = UUID.randomUUID().toString(),
  val owner: String,
  val uri: String,
  val name: String,
  val mime: String,
  val total: Long,
  val committed: Long = 0,
  // Upload session to resume from; null until one exists.
  val session: String? = null,
  val stage: Stage = Stage.READY,
  val detail: String = "Queued",
  val revision: Long = 0,
  val failures: Int = 0,
  val completedAt: Long? = null,
  val folder: String? = null,
)
