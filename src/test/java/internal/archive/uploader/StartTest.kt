package internal.archive.uploader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.FirebaseApp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @get:Rule(order = 0) val firebase = object : ExternalResource() { override fun after() = FirebaseApp.clearInstancesForTest() }
  @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

  @Test fun startShowsSignIn() {
    rule.onNodeWithText("Archive sign in").assertExists()
    rule.onNodeWithText("Sign in with Google").assertExists()
  }
}
