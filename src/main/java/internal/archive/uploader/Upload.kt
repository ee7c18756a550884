package internal.archive.uploader

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One selected file tracked through its upload, with its progress, [stage] and status [detail].
 */
@Entity
data class Upload(
  @PrimaryKey(autoGenerate = true) val id: Int = 0,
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
