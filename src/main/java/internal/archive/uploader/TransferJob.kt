/*
 * Runs each scheduled transfer as a coroutine on the main thread. It passes the job id, the "rev"
 * extra and the job's network to the application's execute, and refreshes the job notification on
 * each progress callback. Running coroutines are kept by job id so that onStopJob can cancel them.
 * Dispatch.active holds the id that last reported progress. onDestroy cancels every coroutine
 * still running.
 */
package internal.archive.uploader

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TransferJob : JobService() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val jobs = mutableMapOf<Int, Job>()

  override fun onStartJob(params: JobParameters): Boolean {
    val id = params.jobId
    setNotification(
      params,
      id,
      Notices.build(this),
      JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
    )
    jobs[id] =
      scope.launch {
        val ok = (application as ArchiveApp).execute(
          id,
          params.extras.getLong("rev"),
          params.network,
        ) { current ->
          Dispatch.active.value = id
          setNotification(
            params,
            id,
            Notices.build(this@TransferJob, current),
            JobService.JOB_END_NOTIFICATION_POLICY_REMOVE,
          )
        }
        jobs.remove(id)
        // compareAndSet clears the id only if it is still this job's, so a newer job's id stays in
        // place.
        Dispatch.active.compareAndSet(id, null)
        jobFinished(params, ok)
      }
    // Returning true keeps the job alive until the coroutine calls jobFinished.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    jobs.remove(params.jobId)?.cancel()
    Dispatch.active.compareAndSet(params.jobId, null)
    // A stop caused by the app or the user is not rescheduled.
    return params.stopReason != JobParameters.STOP_REASON_CANCELLED_BY_APP &&
      params.stopReason != JobParameters.STOP_REASON_USER
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }
}
