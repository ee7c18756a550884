/*
 * Runs one Google sign-in attempt: gets an ID token, turns it into a Firebase credential and signs
 * in with it. Each known kind of failure sets its own user message, and busy is cleared on every
 * exit.
 */
package internal.archive.uploader

import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.GoogleAuthProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend fun signInWithGoogle(
    activity: MainActivity,
    app: ArchiveApp,
    needsAccount: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val token = requestGoogleIdToken(activity, app.googleWebClientId)
        app.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await()
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so that the general Exception catch below cannot
        // swallow it.
        throw e
    } catch (e: GetCredentialCancellationException) {
        // The user dismissed the picker, so no message is shown, though finally still clears busy.
        return
    } catch (e: NoCredentialException) {
        needsAccount.value = true
        message.value = "Add your Google account to this device, then tap Sign in with Google again."
    } catch (e: GetCredentialProviderConfigurationException) {
        message.value = "Google sign-in requires a device with Google Play services."
    } catch (e: FirebaseNetworkException) {
        message.value = "Check your connection and try again."
    } catch (e: Exception) {
        message.value = "Google sign-in failed. Try again or contact your archive administrator."
    } finally {
        busy.value = false
    }
}
