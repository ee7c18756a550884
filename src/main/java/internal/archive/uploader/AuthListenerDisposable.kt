/*
 * Used as a DisposableEffectResult: when Compose disposes the effect, dispose removes the given
 * listener from app.auth.
 */
package internal.archive.uploader

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

class AuthListenerDisposable(
    private val app: ArchiveApp,
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        app.auth.removeAuthStateListener(listener)
    }
}
