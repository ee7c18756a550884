// Stand-in for Firebase Auth's signed-in user (see FirebaseAuth.kt): a Google account's profile,
// and ID tokens that name the user as their subject.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

interface UserInfo {
  val providerId: String
  val photoUrl: Uri?
}

class FirebaseUserMetadata(val creationTimestamp: Long)

class GetTokenResult(val token: String?)

class FirebaseUser(
  val uid: String,
  val displayName: String?,
  val email: String?,
  override val photoUrl: Uri?,
  val metadata: FirebaseUserMetadata?,
) : UserInfo {
  override val providerId = "firebase"
  private var token: String? = null
  private var issued = 0

  /** The profile as the Google provider gave it. */
  val providerData: List<UserInfo>
    get() = listOf(this, object : UserInfo {
      override val providerId = "google.com"
      override val photoUrl = this@FirebaseUser.photoUrl
    })

  /** The cached token, or a freshly issued one when [forceRefresh] is set or none exists. */
  @Synchronized
  fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
    if (forceRefresh || token == null) {
      issued += 1
      val claims = JSONObject().put("sub", uid).put("email", email).put("iat", System.currentTimeMillis() / 1000).put("n", issued)
      token = Tokens.sign(claims)
    }
    return Tasks.forResult(GetTokenResult(token))
  }
}

/** Unsigned ID tokens: header, claims and an empty signature, each part unpadded base64url. */
internal object Tokens {
  private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  fun sign(claims: JSONObject): String = encode("""{"alg":"none"}""".toByteArray()) + "." + encode(claims.toString().toByteArray()) + "."

  fun claims(token: String) = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
}
