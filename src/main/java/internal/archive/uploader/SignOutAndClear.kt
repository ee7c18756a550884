/*
 * Signs the current user out. Their ready uploads are paused first, then Firebase signs out, then
 * the device credential state is cleared.
 */
package internal.archive.uploader

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import com.google.firebase.auth.FirebaseUser

internal suspend fun signOutAndClear(
    app: ArchiveApp,
    current: FirebaseUser,
    activity: MainActivity
) {
    // Pausing comes before signOut, so no upload is left ready after the account is gone.
    app.queue.ready(current.uid).forEach { upload ->
        Dispatch.change(app, upload, Stage.PAUSED)
    }
    app.auth.signOut()
    try {
        CredentialManager.create(activity).clearCredentialState(ClearCredentialStateRequest())
    } catch (e: ClearCredentialException) {
        // Firebase sign-out already succeeded; credential cache clearing is best-effort.
    }
}
