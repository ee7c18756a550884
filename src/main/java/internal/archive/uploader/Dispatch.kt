/*
 * Keeps one mutex around scheduling and stage changes for upload rows. Ready rows go to the
 * platform job scheduler on API 34 and later, or to WorkManager on older versions. start schedules
 * a row only if its stored copy is still READY at the caller's revision. change writes the new
 * stage first, then either schedules the row again or cancels its pending work. Any scheduling
 * exception other than cancellation marks the row failed.
 */
package internal.archive.uploader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PersistableBundle
import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Dispatch {
  val active = MutableStateFlow<Int?>(null)
  /**
   * Held by both start and change, so a stage change and a scheduling decision cannot interleave.
   */
  private val controls = Mutex()

  /**
   * Jobs live in the "archive" namespace, so cancel(row.id) only reaches jobs in that namespace.
   */
  private fun scheduler(app: ArchiveApp) = app.getSystemService(JobScheduler::class.java)!!.forNamespace("archive")

  suspend fun start(app: ArchiveApp, row: Upload) {
    controls.withLock {
      // Only schedule if the stored row is still ready at the same revision.
      val current = app.queue.get(row.id)
      if (current == null || current.stage != Stage.READY || current.revision != row.revision) return
      schedule(app, row)
    }
  }

  private suspend fun schedule(app: ArchiveApp, row: Upload) =
    runCatching {
      // Removing NOT_VPN lets a VPN network qualify; wifiOnly adds a Wi-Fi transport requirement.
      val network = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).apply { if (app.wifiOnly) addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }.build()
      if (Build.VERSION.SDK_INT >= 34) {
        // The job id is row.id, so scheduling the row again replaces its earlier job. Remaining
        // bytes are floored at 1: with total 500 and committed 500, the estimate is 1.
        val pending = JobInfo.Builder(row.id, ComponentName(app, TransferJob::class.java))
          .setRequiredNetwork(network)
          .setUserInitiated(true)
          .setPersisted(true)
          .setEstimatedNetworkBytes(JobInfo.NETWORK_BYTES_UNKNOWN.toLong(), (row.total - row.committed).coerceAtLeast(1))
          .setMinimumNetworkChunkBytes(minOf(Gcs.CHUNK.toLong(), (row.total - row.committed).coerceAtLeast(1)))
          .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .setExtras(PersistableBundle().apply { putLong("rev", row.revision) })
          .build()
        // A result other than success throws IllegalStateException, which onFailure turns into a
        // failed row.
        check(scheduler(app).schedule(pending) == JobScheduler.RESULT_SUCCESS)
      } else {
        // A per-row unique name with REPLACE swaps out any pending work for that row.
        WorkManager.getInstance(app).enqueueUniqueWork(
          "video-${row.id}",
          ExistingWorkPolicy.REPLACE,
          OneTimeWorkRequest.Builder(LegacyTransfer::class.java)
            .setInputData(Data.Builder().put("id", row.id).put("rev", row.revision).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkRequest(network, NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build(),
        ).result.await()
      }
    }.onFailure {
      // Cancellation and errors propagate; any other exception marks the row as failed.
      if (it is CancellationException || it !is Exception) throw it
      app.queue.fail(row.id, row.revision, "Android deferred this transfer. Tap Retry with the app open.")
    }

  suspend fun change(app: ArchiveApp, row: Upload, stage: Stage) {
    controls.withLock {
      // Other stages become capitalised words, so CANCELED gives "Canceled".
      val label = if (stage == Stage.READY) "Queued" else stage.name.lowercase().replaceFirstChar { it.uppercase() }
      val changed = app.queue.control(row.id, row.revision, stage, label)
      // A zero count from control leaves scheduling untouched.
      if (changed == 0) return
      // The row is re-read so the new work carries the revision stored after control.
      if (stage == Stage.READY) app.queue.get(row.id)?.let { next -> schedule(app, next) }
      else {
        if (Build.VERSION.SDK_INT >= 34) scheduler(app).cancel(row.id)
        else WorkManager.getInstance(app).cancelUniqueWork("video-${row.id}").result.await()
        // The URI is released only on cancel, after the pending work is dropped.
        if (stage == Stage.CANCELED) app.release(row.uri)
      }
    }
  }
}
