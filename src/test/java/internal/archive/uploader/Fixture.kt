package internal.archive.uploader

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.Tokens
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ArchiveServer
import stubs.DeviceKeyStore
import stubs.DeviceNetwork

/** The app as Robolectric hosts it, with the stand-in archive server and the device's stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class Fixture {
  @get:Rule(order = 0) val firebase = object : ExternalResource() {
    override fun before() {
      DeviceKeyStore.install()
      DeviceNetwork.install(ApplicationProvider.getApplicationContext())
    }
    override fun after() = FirebaseApp.clearInstancesForTest()
  }
  @get:Rule(order = 1) val temp = TemporaryFolder()
  private var server: ArchiveServer? = null

  val app: ArchiveApp get() = ApplicationProvider.getApplicationContext()
  val store: File by lazy { temp.newFolder("store") }

  fun serve(): ArchiveServer = ArchiveServer(store).start().also { server = it }

  @After fun stopServer() { server?.stop() }

  /** Signs [email]'s Google account in without the UI. */
  fun signInDirectly(email: String = "ada@example.com"): String = runBlocking {
    val token = Tokens.sign(JSONObject().put("sub", "uid-$email").put("email", email))
    app.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!.uid
  }
}

/** The same, launched from MainActivity as a user starts it. */
abstract class ScreenFixture : Fixture() {
  @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

  fun click(text: String) = rule.onNodeWithText(text).performClick()

  fun waitFor(text: String, substring: Boolean = false) =
    rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

  fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

  fun addGoogleAccount(email: String = "ada@example.com") =
    shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))

  fun signIn() {
    addGoogleAccount()
    click("Sign in with Google")
    rule.waitUntil(15_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Open profile")).fetchSemanticsNodes().isNotEmpty() }
  }

  /** Signed in and connected to a fresh stand-in archive; the Archive tab shows its root. */
  fun connect(): ArchiveServer {
    val server = serve()
    signIn()
    rule.onNodeWithText("Archive endpoint").performTextInput(server.endpoint)
    click("Connect")
    waitFor("Upload here")
    return server
  }

  fun openProfile() = rule.onNodeWithContentDescription("Open profile").performClick()

  fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
}
