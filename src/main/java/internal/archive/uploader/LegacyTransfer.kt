/*
 * Runs one queued upload, keyed by the "id" and "rev" inputs, as a WorkManager job. On API 34 and
 * up it only marks the entry failed. Otherwise it goes foreground, hands the work to app.execute
 * and maps that call's answer to a WorkManager result. The progress callback records the id in
 * Dispatch.active, which the finally block clears.
 */
package internal.archive.uploader

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlin.coroutines.cancellation.CancellationException

class LegacyTransfer(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ArchiveApp
        val id = inputData.getInt("id", -1)
        val revision = inputData.getLong("rev", -1)
        if (Build.VERSION.SDK_INT >= 34) {
            app.queue.fail(id, revision, "Android was updated. Tap Retry to resume the transfer.")
            // Success rather than retry, so WorkManager drops the job while the queue entry keeps
            // the failure message.
            return Result.success()
        }
        return try {
            // null means the foreground service was refused and the transfer was marked failed
            val needsRetry = try {
                setForeground(ForegroundInfo(id, Notices.build(app)))
                // The worker's network property needs API 28, so older releases pass null.
                val origin = if (Build.VERSION.SDK_INT >= 28) network else null
                app.execute(id, revision, origin) { upload ->
                    Dispatch.active.value = id
                    setForeground(ForegroundInfo(id, Notices.build(app, upload)))
                }
            } catch (e: CancellationException) {
                // CancellationException is an IllegalStateException; let cancellation propagate
                throw e
            } catch (_: IllegalStateException) {
                app.queue.fail(id, revision, "Android restricted the foreground service. Tap Retry with the app open.")
                null
            }
            when {
                needsRetry == null -> Result.failure()
                needsRetry -> Result.retry()
                else -> Result.success()
            }
        } finally {
            // compareAndSet clears the marker only while it still holds this id, leaving another
            // transfer's id in place.
            Dispatch.active.compareAndSet(id, null)
        }
    }
}
