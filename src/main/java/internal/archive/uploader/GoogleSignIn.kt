package internal.archive.uploader

import android.app.Activity
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseUser

/** How one tap on "Sign in with Google" ended. */
sealed interface GoogleSignInResult {
  data class Success(val user: FirebaseUser) : GoogleSignInResult
  object Canceled : GoogleSignInResult
  object PasswordAuthenticationRequired : GoogleSignInResult
  data class Failure(val message: String, val errorCode: String) : GoogleSignInResult
}

/** The app's own Firebase registration, from its string resources (google_app_id and the rest). */
internal class GoogleRegistration(val options: FirebaseOptions, val webClientId: String) {
  companion object {
    fun read(context: Context) = GoogleRegistration(
      requireNotNull(FirebaseOptions.fromResource(context)),
      context.getString(R.string.default_web_client_id),
    )
  }
}

/** Asks Credential Manager for a Google ID token issued to [webClientId], from any account. */
internal suspend fun requestGoogleIdToken(activity: Activity, webClientId: String): String {
  val option = GetGoogleIdOption.Builder()
    .setServerClientId(webClientId)
    .setFilterByAuthorizedAccounts(false)
    .build()
  val response = CredentialManager.create(activity)
    .getCredential(activity, GetCredentialRequest.Builder().addCredentialOption(option).build())
  return GoogleIdTokenCredential.createFrom(response.credential.data).idToken
}
