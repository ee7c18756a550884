package internal.archive.uploader

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(application = ScriptedApp::class)
class BrowseErrorsTest : ScreenFixture() {
  @Test fun listingRefreshesARefusedTokenOnceAndNamesEachRefusal() {
    val script = (app as ScriptedApp).script
    signIn()
    script.reply(401).reply(200, """{"folders":[],"files":[{"path":"a.mp4","name":"a.mp4","size":1}],"nextPageToken":null}""")
    rule.onNodeWithText("Archive endpoint").performTextInput("https://archive.test/session")
    click("Connect")
    waitFor("a.mp4")
    val tokens = script.requests.map { it.first.header("Authorization") }
    assertEquals(2, tokens.size)
    assertNotEquals(tokens[0], tokens[1])
    for ((replies, message) in listOf(
      listOf(403) to "This Google account does not have archive access.",
      listOf(401, 401) to "Sign in again to view the archive.",
      listOf(500) to "Could not load this folder (HTTP 500).",
    )) {
      replies.forEach { script.reply(it) }
      click("Refresh")
      waitFor(message)
    }
  }
}
