// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no registry here serves:
// only the members this app calls. Signing in with a Google ID token makes the user from the
// token's claims; the user lives as long as the process.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
  fun interface AuthStateListener {
    fun onAuthStateChanged(auth: FirebaseAuth)
  }

  private val listeners = CopyOnWriteArrayList<AuthStateListener>()
  private val main = Handler(Looper.getMainLooper())

  @Volatile
  var currentUser: FirebaseUser? = null
    private set

  /** As the SDK does, a new listener first hears the current state, on the main thread. */
  fun addAuthStateListener(listener: AuthStateListener) {
    listeners += listener
    main.post { if (listener in listeners) listener.onAuthStateChanged(this) }
  }

  fun removeAuthStateListener(listener: AuthStateListener) {
    listeners -= listener
  }

  fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
    val claims = runCatching { Tokens.claims(credential.idToken) }
      .getOrElse { return Tasks.forException(FirebaseException("The Google ID token is malformed.")) }
    val user = FirebaseUser(
      uid = claims.getString("sub"),
      displayName = claims.optString("name").ifEmpty { null },
      email = claims.optString("email").ifEmpty { null },
      photoUrl = claims.optString("picture").ifEmpty { null }?.let(android.net.Uri::parse),
      metadata = FirebaseUserMetadata(System.currentTimeMillis()),
    )
    currentUser = user
    changed()
    return Tasks.forResult(AuthResult(user))
  }

  fun signOut() {
    currentUser = null
    changed()
  }

  private fun changed() {
    main.post { listeners.forEach { it.onAuthStateChanged(this) } }
  }

  companion object {
    private val instances = HashMap<FirebaseApp, FirebaseAuth>()

    @JvmStatic
    fun getInstance(): FirebaseAuth = synchronized(instances) {
      instances.getOrPut(FirebaseApp.getInstance()) { FirebaseAuth() }
    }
  }
}

class AuthResult(val user: FirebaseUser?)

open class AuthCredential(val provider: String, val idToken: String)

object GoogleAuthProvider {
  @JvmStatic
  fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
    AuthCredential("google.com", requireNotNull(idToken ?: accessToken))
}
