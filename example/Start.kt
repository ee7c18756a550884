// Starts the app as Android would, with Robolectric as the host: the real ArchiveApp and the
// device's stand-ins from stubs/, MainActivity launched from the launcher intent. Writes what
// shows to target/start.png and prints the texts on screen. Run: mvn -q test -Dtest=Start
package example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DeviceKeyStore
import stubs.DeviceNetwork

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
  @get:Rule val screen = createEmptyComposeRule()

  @Test fun start() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    DeviceKeyStore.install()
    DeviceNetwork.install(context)
    val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    ActivityScenario.launch<android.app.Activity>(launcher).use { scenario ->
      screen.waitForIdle()
      val picture = File("target/start.png")
      scenario.onActivity { activity ->
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      }
      val texts = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
      println("Started ${launcher.component!!.className}; on screen:")
      texts.forEach { println("  $it") }
      println("Picture: ${picture.absolutePath}")
    }
  }
}
