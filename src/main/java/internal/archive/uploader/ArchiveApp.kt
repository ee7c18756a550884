/*
 * Holds the app-wide state: a Room-backed upload queue, shared preferences, Firebase settings, and
 * read grants for picked videos. `onCreate` picks the deployment config from preferences first, or
 * from the bundled asset as a fallback. It starts Firebase with that config, or with the
 * registration options when there is no config. `add` and `release` share one mutex. This keeps
 * granting a URI, inserting its row and counting its references from interleaving. `connect` may
 * run only while no deployment is set.
 */
package internal.archive.uploader

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.net.toUri
import androidx.room.Room
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject

open class ArchiveApp : Application() {
  /**
   * The database is built on first access, not at app start.
   */
  val queue by lazy { Room.databaseBuilder(this, ArchiveDb::class.java, "archive.db").build().queue() }
  val prefs by lazy { getSharedPreferences("archive", MODE_PRIVATE) }
  private val registration by lazy { GoogleRegistration.read(this) }
  val serial = Mutex()
  private val documents = Mutex()
  var deployment: Deployment? = null
    private set
  internal open val http: OkHttpClient get() = transport

  val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

  /**
   * Defaults to true when never set; `commit` writes synchronously.
   */
  var wifiOnly: Boolean
    get() = prefs.getBoolean("wifi", true)
    set(value) { prefs.edit().putBoolean("wifi", value).commit() }

  override fun onCreate() {
    super.onCreate()
    val stored = prefs.getString("deployment", null)
    // Stored text wins; an absent or unreadable asset leaves `text` null, so `deployment` stays
    // null.
    val text = stored ?: runCatching {
      assets.open("archive-config.json").bufferedReader().use { it.readText() }
    }.getOrNull()
    deployment = text?.let { Deployment.parse(it) }
    FirebaseApp.initializeApp(
      this,
      deployment?.let {
        FirebaseOptions.Builder()
          .setProjectId(it.project)
          .setApplicationId(it.appId)
          .setApiKey(it.apiKey)
          .build()
      } ?: registration.options,
    )
    // Persists the asset text only on the first read, so later launches skip the asset.
    if (stored == null && text != null) prefs.edit().putString("deployment", text).commit()
    // The flag makes this sign-out happen once per install.
    if (!prefs.getBoolean("googleSignInOnly", false)) {
      auth.signOut()
      prefs.edit().putBoolean("googleSignInOnly", true).commit()
    }
    Notices.channel(this)
  }

  internal val googleWebClientId: String get() = registration.webClientId

  fun connect(endpoint: String) {
    // Throws `IllegalStateException` once a deployment exists; the new config copies the running
    // FirebaseApp's project, app id and key.
    check(deployment == null)
    val current = FirebaseApp.getInstance().options
    val text = JSONObject()
      .put("sessionEndpoint", endpoint)
      .put("projectId", current.projectId)
      .put("appId", current.applicationId)
      .put("apiKey", current.apiKey)
    // Parsing before the write means a parse exception leaves preferences unchanged.
    val next = Deployment.parse(text.toString())
    prefs.edit().putString("deployment", text.toString()).commit()
    deployment = next
  }

  suspend fun add(uri: Uri, owner: String, folder: String): Upload {
    documents.withLock {
      require(uri.scheme == "content") { "Select a video through the system file picker." }
      // The grant is taken before validation; the catch hands it back on any failure unless
      // another queued row still uses the URI.
      contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      try {
        val mime = contentResolver.getType(uri).orEmpty()
        require(mime.startsWith("video/")) { "Select a video file." }
        var name = "Video"
        var size = -1L
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
          if (it.moveToFirst()) {
            name = it.getString(0) ?: name
            if (!it.isNull(1)) size = it.getLong(1)
          }
        }
        // Falls back to the descriptor length when the provider reports no size.
        if (size < 0)
          size = contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        require(size > 0) { "Choose a non-empty video from a provider that reports file size." }
        val upload = Upload(
          owner = owner,
          uri = uri.toString(),
          name = name,
          mime = mime,
          total = size,
          folder = folder,
        )
        // Returns the upload carrying its Room-generated row id.
        return upload.copy(id = queue.insert(upload).toInt())
      } catch (error: Exception) {
        releaseIfUnused(uri)
        throw error
      }
    }
  }

  suspend fun release(uri: String) {
    documents.withLock { releaseIfUnused(uri.toUri()) }
  }

  private suspend fun releaseIfUnused(uri: Uri) {
    // Only releases when zero queue rows reference the URI; `runCatching` swallows failures such
    // as no grant held.
    if (queue.references(uri.toString()) == 0)
      runCatching {
        contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
  }
}
