// Stand-in for the device's Google account at Android's Credential Manager service, which exists
// under Robolectric but never answers. It answers a Google ID token request from the device's
// accounts of type com.google (AccountManager) with an ID token naming that account; with no such
// account it answers "no credential". Installed through robolectric.properties.
package stubs

import android.accounts.AccountManager
import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.Tokens
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class DeviceAccounts {
  @Implementation
  protected fun getCredential(
    context: Context,
    request: GetCredentialRequest,
    cancel: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
    // Takes the first com.google account without showing a chooser, whereas the real service lets
    // the user pick among the device's accounts.
    val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
    executor.execute {
      if (option == null || account == null) {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device"))
        return@execute
      }
      val name = account.name.substringBefore('@').replaceFirstChar { it.uppercase() }
      val claims = JSONObject()
        .put("sub", UUID.nameUUIDFromBytes(account.name.toByteArray()).toString())
        .put("aud", GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId)
        .put("email", account.name)
        .put("name", name)
      val token = Tokens.sign(claims)
      val data = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).setDisplayName(name).build().data
      callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
    }
  }

  @Implementation
  protected fun clearCredentialState(
    request: ClearCredentialStateRequest,
    cancel: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
  ) {
    // Reports success and clears nothing, whereas CredentialManager clears the providers' stored
    // sign-in state.
    executor.execute { callback.onResult(null) }
  }
}
