package internal.archive.uploader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The upload table. Each write that takes a revision changes only the row with that id and
 * revision, and returns the number of rows changed, so a stale revision changes nothing.
 */
@Dao
interface Queue {
  @Insert
  suspend fun insert(upload: Upload): Long

  /** Rows on this URI that still need its read grant. */
  @Query("SELECT COUNT(*) FROM Upload WHERE uri = :uri AND stage NOT IN ('COMPLETE', 'CANCELED')")
  suspend fun references(uri: String): Int

  @Query("SELECT * FROM Upload WHERE id = :id")
  suspend operator fun get(id: Int): Upload?

  @Query("UPDATE Upload SET session = :session, detail = 'Session opened' WHERE id = :id AND revision = :rev")
  suspend fun session(id: Int, rev: Long, session: String): Int

  @Query("UPDATE Upload SET stage = 'COMPLETE', committed = total, completedAt = :at, detail = 'Uploaded' WHERE id = :id AND revision = :rev")
  suspend fun finish(id: Int, rev: Long, at: Long): Int

  @Query("UPDATE Upload SET stage = 'FAILED', detail = :message WHERE id = :id AND revision = :rev")
  suspend fun fail(id: Int, rev: Long, message: String): Int

  /** Counts a failure; the tenth one leaves the row FAILED. */
  @Query("UPDATE Upload SET failures = failures + 1, detail = :message, stage = CASE WHEN failures >= 9 THEN 'FAILED' ELSE stage END WHERE id = :id AND revision = :rev")
  suspend fun retry(id: Int, rev: Long, message: String): Int

  /** A user's change: a new revision, so a running transfer of the old one becomes obsolete. */
  @Query("UPDATE Upload SET stage = :stage, detail = :detail, revision = revision + 1, failures = CASE WHEN :stage = 'READY' THEN 0 ELSE failures END WHERE id = :id AND revision = :rev")
  suspend fun control(id: Int, rev: Long, stage: Stage, detail: String): Int

  @Query("UPDATE Upload SET committed = :committed, detail = 'Uploading' WHERE id = :id AND revision = :rev")
  suspend fun progress(id: Int, rev: Long, committed: Long): Int

  @Query("SELECT * FROM Upload WHERE owner = :owner AND stage = 'READY' ORDER BY id")
  suspend fun ready(owner: String): List<Upload>

  @Query("SELECT * FROM Upload WHERE owner = :owner AND stage != 'CANCELED' ORDER BY id")
  fun observe(owner: String): Flow<List<Upload>>
}
