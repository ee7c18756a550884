package internal.archive.uploader

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class QueueTest : Fixture() {
  private val queue = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ArchiveDb::class.java).build().queue()

  private suspend fun add(uri: String = "content://x/a", owner: String = "o") =
    queue[queue.insert(Upload(owner = owner, uri = uri, name = "a.mp4", mime = "video/mp4", total = 100)).toInt()]!!

  @Test fun aStaleRevisionChangesNothing() = runBlocking<Unit> {
    val row = add()
    assertEquals(1, queue.control(row.id, row.revision, Stage.PAUSED, "Paused"))
    for (write in listOf<suspend () -> Int>(
      { queue.progress(row.id, row.revision, 50) },
      { queue.session(row.id, row.revision, "sealed") },
      { queue.finish(row.id, row.revision, 1) },
      { queue.fail(row.id, row.revision, "no") },
      { queue.retry(row.id, row.revision, "again") },
      { queue.control(row.id, row.revision, Stage.READY, "Queued") },
    )) assertEquals(0, write())
    assertEquals(row.copy(stage = Stage.PAUSED, detail = "Paused", revision = row.revision + 1), queue[row.id])
  }

  @Test fun retryFailsTheRowAtTheTenthFailureAndReadyClearsTheCount() = runBlocking<Unit> {
    val row = add()
    repeat(9) { queue.retry(row.id, row.revision, "Connection interrupted") }
    assertEquals(Stage.READY to 9, queue[row.id]!!.let { it.stage to it.failures })
    queue.retry(row.id, row.revision, "Tap Retry")
    assertEquals(Triple(Stage.FAILED, 10, "Tap Retry"), queue[row.id]!!.let { Triple(it.stage, it.failures, it.detail) })
    queue.control(row.id, row.revision, Stage.READY, "Queued")
    assertEquals(Stage.READY to 0, queue[row.id]!!.let { it.stage to it.failures })
  }

  @Test fun referencesReadyAndObserveCountOnlyLiveRows() = runBlocking<Unit> {
    val done = add()
    val canceled = add()
    val paused = add()
    add(uri = "content://x/b")
    add(owner = "other")
    queue.finish(done.id, done.revision, 5)
    queue.control(canceled.id, canceled.revision, Stage.CANCELED, "Canceled")
    queue.control(paused.id, paused.revision, Stage.PAUSED, "Paused")
    assertEquals(2, queue.references("content://x/a"))
    assertEquals(listOf("content://x/b"), queue.ready("o").map { it.uri })
    assertEquals(listOf(done.id, paused.id, paused.id + 1), queue.observe("o").first().map { it.id })
    assertEquals(100L, queue[done.id]!!.committed)
  }
}
