package internal.archive.uploader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/** The transfer notification channel and the notification a running transfer shows. */
object Notices {
  private const val CHANNEL = "transfers"

  fun channel(context: Context) {
    if (Build.VERSION.SDK_INT < 26) return
    context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
      NotificationChannel(CHANNEL, "Uploads", NotificationManager.IMPORTANCE_LOW),
    )
  }

  /** Without an upload, the notification of a transfer that is still starting. */
  fun build(context: Context, upload: Upload? = null): Notification {
    val builder = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_transfer)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentTitle(upload?.name ?: "Preparing upload")
    if (upload == null) return builder.setProgress(0, 0, true).build()
    val percent = (upload.committed * 100 / upload.total).toInt().coerceIn(0, 100)
    return builder.setContentText("${upload.detail} · $percent%").setProgress(100, percent, false).build()
  }
}
