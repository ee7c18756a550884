package internal.archive.uploader

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Context
import android.content.ContextWrapper
import com.google.firebase.FirebaseApp
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceJobs
import stubs.DeviceStorage

@Config(qualifiers = "w411dp-h891dp")
class ScreenTest : ScreenFixture() {
  private fun tab(name: String) = rule.onNode(hasText(name, substring = true) and isSelectable()).performClick()

  private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

  private val jobs get() = app.getSystemService(JobScheduler::class.java)!!.forNamespace("archive").allPendingJobs

  /** Picks a video of [size] bytes through "Upload here". */
  private fun pick(name: String, size: Int): ByteArray {
    val bytes = Random(size).nextBytes(size)
    DeviceStorage.install(temp.newFolder().also { File(it, name).writeBytes(bytes) })
    choose(Intent().setData(DeviceStorage.uri(name)))
    waitFor(name)
    return bytes
  }

  /** Taps "Upload here", answers the permission request if asked, and gives the picker [result]. */
  private fun choose(result: Intent) {
    click("Upload here")
    val shadow = shadowOf(rule.activity)
    shadow.lastRequestedPermission?.let { request ->
      assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
      rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
    }
    val picker = shadow.nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    assertArrayEquals(arrayOf("video/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    rule.runOnUiThread { shadow.receiveResult(picker.intent, Activity.RESULT_OK, result) }
  }

  @Test fun startShowsBrandAndSignIn() {
    rule.onNodeWithText("Archive sign in").assertExists()
    rule.onNodeWithText("Sign in with Google").assertExists()
    assertEquals("Uploads", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("transfers").name)
  }

  @Test fun signInShowsSetupThenProfileAndSignsOut() {
    signIn()
    waitFor("Connect to archive")
    openProfile()
    waitFor("Ada")
    rule.onNodeWithText("ada@example.com").assertExists()
    rule.onNodeWithText("Signed in with Google").assertExists()
    waitFor("Member since", substring = true)
    back()
    waitFor("Connect to archive")
    openProfile()
    click("Sign out")
    rule.waitUntil(15_000) { rule.activity.isFinishing }
    assertNull(app.auth.currentUser)
  }

  @Test fun signInWithoutAccountOffersAddAccount() {
    click("Sign in with Google")
    waitFor("A Google account is already available. Unlock it, or add another account.")
    click("Add account")
    val started = shadowOf(rule.activity).nextStartedActivity
    assertEquals(Settings.ACTION_ADD_ACCOUNT, started.action)
    assertArrayEquals(arrayOf("com.google"), started.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES))
    assertNull(app.auth.currentUser)
  }

  @Test fun connectRefusesHttpAndSavesTheHttpsEndpoint() {
    val server = serve()
    signIn()
    rule.onNodeWithText("Archive endpoint").performTextInput("http://localhost:8443/session")
    click("Connect")
    waitFor("Enter the full HTTPS endpoint for your archive.")
    rule.onNodeWithText("Archive endpoint").performTextClearance()
    rule.onNodeWithText("Archive endpoint").performTextInput(server.endpoint)
    click("Connect")
    waitFor("Upload here")
    // The next start of the app reads the saved endpoint back.
    val next = ArchiveApp()
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java).apply { isAccessible = true }.invoke(next, app.baseContext)
    FirebaseApp.clearInstancesForTest()
    next.onCreate()
    assertEquals(server.endpoint, next.deployment!!.endpoint)
  }

  @Test fun browseListsFoldersFirstPagesOpensClimbsAndRetries() {
    File(store, "docs/old").mkdirs()
    File(store, "docs/readme.txt").writeText("r")
    File(store, "photos").mkdirs()
    for (name in listOf("d.txt", "b.txt", "c.txt", "a.mp4")) File(store, name).writeText(name)
    var server = connect()
    waitFor("b.txt")
    assertTrue(gone("c.txt"))
    assertTrue(top("photos") < top("a.mp4"))
    click("Load more")
    waitFor("d.txt")
    assertTrue(top("b.txt") < top("c.txt"))
    click("docs")
    waitFor("readme.txt")
    File(store, "docs/new.txt").writeText("n")
    click("Refresh")
    waitFor("new.txt")
    click("old")
    waitFor("This folder is empty.")
    click("Up")
    waitFor("readme.txt")
    back()
    waitFor("photos")
    server.stop()
    click("Refresh")
    waitFor("Could not reach the archive. Check your connection and retry.")
    server = serve()
    click("Retry")
    waitFor("photos")
  }

  @Test fun tappingAFileShowsItsDetails() {
    File(store, "trips").mkdirs()
    File(store, "trips/clip.mp4").writeBytes(ByteArray(2048))
    connect()
    waitFor("trips")
    click("trips")
    waitFor("clip.mp4")
    click("clip.mp4")
    waitFor("video/mp4 · 2.0 kB")
    waitFor("Updated ", substring = true)
    rule.onNodeWithText("Object path").assertExists()
    rule.onNodeWithText("trips/clip.mp4").assertExists()
  }

  @Test fun uploadSendsTheVideoIntoTheOpenFolderAndMovesItToHistory() {
    File(store, "trips").mkdirs()
    connect()
    tab("Queue")
    rule.onNode(isToggleable()).performClick()
    assertFalse(app.wifiOnly)
    tab("Archive")
    waitFor("trips")
    click("trips")
    waitFor("This folder is empty.")
    val bytes = pick("clip.mp4", Gcs.CHUNK + 4321)
    rule.waitUntil(15_000) { jobs.size == 1 }
    assertEquals(emptyList<Int>(), DeviceJobs.run(app, "archive", TransferJob::class.java))
    assertArrayEquals(bytes, File(store, "trips/clip.mp4").readBytes())
    assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
    tab("History")
    waitFor("History (1)")
    waitFor("clip.mp4")
    // The transfer notification showed the running upload.
    val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("clip.mp4", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(99, shown.extras.getInt(Notification.EXTRA_PROGRESS))
  }

  @Test fun queuePausesResumesAndDiscards() {
    connect()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    pick("clip.mp4", 1000)
    waitFor("Queue (1)")
    waitFor("Queued · Wi-Fi only")
    click("Pause")
    waitFor("Paused")
    assertTrue(jobs.isEmpty())
    click("Resume")
    rule.waitUntil(15_000) { jobs.size == 1 }
    val before = jobs.single().extras.getLong("rev")
    rule.onNode(isToggleable()).performClick()
    waitFor("Queued")
    rule.waitUntil(15_000) { jobs.singleOrNull()?.extras?.getLong("rev") == before + 1 }
    click("Cancel")
    waitFor("Discard upload?")
    click("Keep")
    waitFor("clip.mp4")
    click("Cancel")
    click("Discard")
    waitFor("Nothing waiting to upload.")
    assertTrue(jobs.isEmpty())
    assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
  }

  @Test fun aRefusedVideoLeavesTheOtherPicksStarted() {
    connect()
    DeviceStorage.install(temp.newFolder().also { File(it, "clip.mp4").writeBytes(ByteArray(1000)); File(it, "empty.mp4").createNewFile() })
    val picked = ClipData.newRawUri(null, DeviceStorage.uri("clip.mp4")).apply { addItem(ClipData.Item(DeviceStorage.uri("empty.mp4"))) }
    choose(Intent().also { it.clipData = picked })
    waitFor("Choose a non-empty video from a provider that reports file size.")
    rule.waitUntil(15_000) { jobs.size == 1 }
  }

  @Test fun historyListsFinishedUploadsNewestFirst() {
    connect()
    val owner = app.auth.currentUser!!.uid
    runBlocking {
      for ((name, at) in listOf("older.mp4" to 1_000L, "newer.mp4" to 2_000L)) {
        app.queue.insert(Upload(owner = owner, uri = "content://x/$name", name = name, mime = "video/mp4", total = 10, stage = Stage.COMPLETE, completedAt = at))
      }
      app.queue.insert(Upload(owner = owner, uri = "content://x/w", name = "waiting.mp4", mime = "video/mp4", total = 10))
    }
    tab("History")
    waitFor("older.mp4")
    assertTrue(top("newer.mp4") < top("older.mp4"))
    assertTrue(gone("waiting.mp4"))
    rule.onNodeWithText("History (2)").assertExists()
    rule.onNodeWithText("Queue (1)").assertExists()
  }
}
