// Stand-in for what Android does with a scheduled job: Robolectric records it but never runs it,
// and keeps a separate list for every forNamespace() call. Here a namespace keeps one list, as
// the system service does (DeviceJobScheduler); run() starts each pending job of a namespace in
// its JobService as Android would, with its extras and the active network, and waits until the
// service calls jobFinished; a job's notification is posted as Android shows it
// (DeviceJobService). Both shadows are named in robolectric.properties.
package stubs

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowJobService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(JobService::class)
class DeviceJobService : ShadowJobService() {
  @RealObject
  private lateinit var service: JobService

  @Implementation
  override fun setNotification(params: JobParameters, id: Int, notification: Notification, policy: Int) {
    service.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
  }
}

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class DeviceJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
  @RealObject
  private lateinit var scheduler: JobScheduler

  @Implementation(minSdk = 34)
  protected fun forNamespace(namespace: String): JobScheduler = synchronized(spaces) {
    spaces.getOrPut(namespace) {
      ReflectionHelpers.callConstructor(scheduler.javaClass, ClassParameter.from(scheduler.javaClass, scheduler), ClassParameter.from(String::class.java, namespace))
    }
  }

  companion object {
    private val spaces = HashMap<String, JobScheduler>()

    @Resetter
    @JvmStatic
    fun reset() = synchronized(spaces) { spaces.clear() }
  }
}

object DeviceJobs {
  /** Runs the namespace's pending jobs once each; returns the ids whose service asked to reschedule. */
  fun run(context: Context, namespace: String, service: Class<out JobService>): List<Int> {
    val scheduler = context.getSystemService(JobScheduler::class.java)!!.forNamespace(namespace)
    val network = context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork
    return scheduler.allPendingJobs.filter { job ->
      val params = JobParameters(null, namespace, job.id, job.extras, null, null, 0, false, false, job.isUserInitiated, null, null, network)
      val running = Robolectric.buildService(service).create().get()
      val shadow = Shadow.extract<ShadowJobService>(running)
      if (!running.onStartJob(params)) return@filter false
      val deadline = System.currentTimeMillis() + 60_000
      while (!shadow.isJobFinished) {
        check(System.currentTimeMillis() < deadline) { "job ${job.id} did not finish" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      shadow.isRescheduleNeeded.also { if (!it) scheduler.cancel(job.id) }
    }.map { it.id }
  }
}
