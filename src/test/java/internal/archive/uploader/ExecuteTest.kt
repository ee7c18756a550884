package internal.archive.uploader

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.DeviceStorage

@Config(application = ScriptedApp::class)
class ExecuteTest : Fixture() {
  private val script get() = (app as ScriptedApp).script
  private val storage = "https://storage.googleapis.com/upload/"

  @Before fun connect() {
    app.connect("https://archive.test/session")
    app.wifiOnly = false
    DeviceStorage.install(temp.newFolder().also { File(it, "clip.mp4").writeBytes(ByteArray(20)) })
  }

  private fun row(owner: String, sealed: ((String) -> String)? = null): Upload = runBlocking {
    val key = "row-key"
    val row = Upload(key = key, owner = owner, uri = DeviceStorage.uri("clip.mp4").toString(), name = "clip.mp4", mime = "video/mp4", total = 20, folder = "", session = sealed?.invoke(key))
    app.queue[app.queue.insert(row).toInt()]!!
  }

  private fun run(row: Upload) = runBlocking { app.execute(row.id, row.revision, null) {} }

  private fun stored(row: Upload) = runBlocking { app.queue[row.id]!! }

  @Test fun aRefusedTokenIsRefreshedOnceForTheSession() {
    val row = row(signInDirectly())
    script.reply(401).reply(200, """{"complete":true}""")
    assertFalse(run(row))
    assertEquals(Stage.COMPLETE, stored(row).stage)
    val (first, second) = script.requests.map { it.first.header("Authorization") }
    assertNotEquals(first, second)
  }

  @Test fun conflictsOwnersServerFailuresAndNetworkWaits() {
    val owner = signInDirectly()
    val conflict = row(owner)
    script.reply(409)
    assertFalse(run(conflict))
    assertEquals(Stage.FAILED to "This folder already contains a file with this name. Choose a different folder or rename the source file.", stored(conflict).let { it.stage to it.detail })

    val elsewhere = row(owner)
    script.reply(200, """{"sessionUrl":"https://archive.test/upload/1"}""")
    assertFalse(run(elsewhere))
    assertEquals(Stage.FAILED to "Backend returned an unsupported storage endpoint", stored(elsewhere).let { it.stage to it.detail })

    val stranger = row("someone else")
    assertFalse(run(stranger))
    assertEquals(Stage.FAILED to "Sign in with the original account", stored(stranger).let { it.stage to it.detail })

    val busy = row(owner)
    script.reply(503)
    assertTrue(run(busy))
    assertEquals(Triple(Stage.READY, 1, "Connection interrupted. Automatic retry pending."), stored(busy).let { Triple(it.stage, it.failures, it.detail) })

    app.wifiOnly = true
    val waiting = row(owner)
    val asked = script.requests.size
    assertTrue(run(waiting))
    assertEquals(Stage.READY to 0, stored(waiting).let { it.stage to it.failures })
    assertEquals(asked, script.requests.size)
  }

  @Test fun aSessionTheStorageForgotIsReplacedOnce() {
    val owner = signInDirectly()
    val replaced = row(owner) { SessionVault.seal(storage + "old", it) }
    script.reply(404).reply(200, """{"sessionUrl":"${storage}new"}""").reply(308).reply(200)
    assertFalse(run(replaced))
    assertEquals(Stage.COMPLETE, stored(replaced).stage)
    assertEquals(listOf("PUT old", "POST session", "PUT new", "PUT new"), script.requests.map { "${it.first.method} ${it.first.url.pathSegments.last()}" })
    assertEquals(storage + "new", SessionVault.open(stored(replaced).session!!, replaced.key))

    val lost = row(owner) { SessionVault.seal(storage + "old", it) }
    script.reply(404).reply(200, """{"sessionUrl":"${storage}new"}""").reply(404)
    assertFalse(run(lost))
    assertEquals(Stage.FAILED to "Replacement session was rejected. Check the archive configuration and retry.", stored(lost).let { it.stage to it.detail })
  }
}
