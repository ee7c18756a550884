/*
 * Uploads one queued video to Cloud Storage through a resumable session. execute holds the serial
 * lock and rechecks the row's revision, stage and owner before each step. It binds an OkHttp
 * client to one network, then reuses the row's sealed session or gets a new one from
 * createSession, and streams the file through transfer. Each outcome becomes a queue update
 * (finish, retry or fail), and the Boolean result tells the caller whether to run again later.
 */
package internal.archive.uploader

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import com.google.firebase.FirebaseNetworkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException

/**
 * Picks the preferred network, else the active one. It throws WaitForNetwork when there is none,
 * it lacks internet, or wifiOnly is set and it is not Wi-Fi.
 */
internal fun ArchiveApp.connection(preferred: Network?): Network {
    val manager = getSystemService(ConnectivityManager::class.java)!!
    val network = preferred ?: manager.activeNetwork ?: throw WaitForNetwork()
    val capabilities = manager.getNetworkCapabilities(network) ?: throw WaitForNetwork()
    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || wifiOnly && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) throw WaitForNetwork()
    return network
}

/**
 * Accepts a session URL only if it is HTTPS on storage.googleapis.com port 443, with no user info
 * and no fragment. A malformed string already throws inside toHttpUrl.
 */
private fun endpoint(raw: String): HttpUrl {
    val parsed = raw.toHttpUrl()
    if (!parsed.isHttps || parsed.host != "storage.googleapis.com" || parsed.port != 443 || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || parsed.fragment != null) throw Rejected("Backend returned an unsupported storage endpoint")
    return parsed
}

/**
 * Asks the deployment backend for a resumable session URL. It returns null when the backend
 * reports the object already complete. The signed-in user must be the row's owner.
 */
private suspend fun ArchiveApp.createSession(row: Upload, client: OkHttpClient): String? {
    val user = auth.currentUser?.takeIf { it.uid == row.owner } ?: throw Rejected("Sign in with the account that selected this video")
    val body = JSONObject()
        .put("uploadId", row.key)
        .put("name", row.name)
        .put("size", row.total.toString())
        .put("contentType", row.mime)
        .put("folder", row.folder)
        .toString()
    // The first attempt uses the cached ID token. A 401 on it leads to a second attempt with a
    // forced token refresh.
    repeat(2) { attempt ->
        val token = user.getIdToken(attempt == 1).await().token ?: throw Rejected("Sign in again")
        client.newCall(Request.Builder()
            .url(deployment!!.endpoint)
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()).response().use { response ->
                if (response.code == 401 && attempt == 0) return@use
                // A 409 gets a name-conflict message only when a target folder was given.
                if (response.code == 409 && row.folder != null) throw Rejected("This folder already contains a file with this name. Choose a different folder or rename the source file.")
                if (!response.isSuccessful) httpFailure(response.code)
                val created = JSONObject(response.body!!.string())
                return if (created.optBoolean("complete")) null
                else endpoint(created.getString("sessionUrl")).toString()
            }
    }
    throw Rejected("Sign in again to renew authorization")
}

// Runs one accepted revision only if it is still ready on the current account and network.
// Returns true when the upload should be run again later.
internal suspend fun ArchiveApp.execute(id: Int, rev: Long, net: Network?, notify: suspend (Upload) -> Unit): Boolean = withContext(Dispatchers.IO) {
    serial.withLock {
        val row = queue[id]
        if (row == null || row.revision != rev || row.stage != Stage.READY) return@withLock false
        // Runs before every pass and from transfer's current callback. A cancel, edit or new
        // revision stops work quietly as Obsolete, while a change of account fails the row.
        suspend fun checkCurrent() {
            currentCoroutineContext().ensureActive()
            val latest = queue[id]
            if (latest == null || latest.revision != rev || latest.stage != Stage.READY) throw Obsolete()
            if (deployment == null || auth.currentUser?.uid != row.owner) throw Rejected("Sign in with the original account")
        }
        try {
            checkCurrent()
            val network = connection(net)
            // Sockets and DNS are bound to the checked network, so traffic cannot move to another
            // network mid-upload.
            val client = http.newBuilder().socketFactory(network.socketFactory).dns(NetworkDns(network)).build()
            // A stored session that no longer decrypts with row.key is dropped, and a new one is
            // created.
            var session = row.session?.let {
                try {
                    SessionVault.open(it, row.key)
                } catch (_: GeneralSecurityException) {
                    null
                }
            }
            // A session the storage backend no longer accepts is replaced once.
            var replaced = false
            while (true) {
                checkCurrent()
                connection(network)
                // Uses the known session, or creates one and stores it sealed. If zero rows were
                // updated, the row changed meanwhile. A null from createSession means the upload
                // is complete, so the loop exits.
                val location = session ?: createSession(row, client)?.also { fresh ->
                    session = fresh
                    if (queue.session(id, rev, SessionVault.seal(fresh, row.key)) == 0) throw Obsolete()
                } ?: break
                val uri = Uri.parse(row.uri)
                try {
                    VideoReader(
                        open = { contentResolver.openInputStream(uri) ?: throw FileNotFoundException() },
                        seek = { input -> if (uri.authority == "com.android.externalstorage.documents") (input as? FileInputStream)?.channel else null },
                    ).use { source ->
                        transfer(Gcs(client, endpoint(location), row.total), row.total, source, current = { checkCurrent(); connection(network) }, progress = { progressAndNotify(this@execute, id, rev, notify, row, it) })
                    }
                    break
                } catch(_: SessionGone) {
                    // A second SessionGone after one replacement fails the row instead of looping.
                    if (replaced) throw Rejected("Replacement session was rejected. Check the archive configuration and retry.")
                    session = null
                    replaced = true
                }
            }
            // The source is released only if finish actually updated this revision.
            if (queue.finish(id, rev, System.currentTimeMillis()) > 0) release(row.uri)
            false
        } catch(cancelled: CancellationException) {
            // Rethrown so a cancelled coroutine is not recorded as a failure.
            throw cancelled
        } catch(_: Obsolete) {
            false
        } catch(_: WaitForNetwork) {
            // No queue change: the caller retries once a suitable network appears.
            true
        } catch(failure: Exception) {
            when {
                failure is FileNotFoundException || failure is SecurityException -> {
                    queue.fail(id, rev, "Source unavailable. Restore the file or cancel and select it again.")
                    false
                }
                failure is IOException || failure is FirebaseNetworkException -> {
                    // After nine or more earlier failures the message asks for a manual retry. The
                    // method reports rerun only if the row is still READY at this revision after
                    // retry.
                    queue.retry(id, rev, if (row.failures >= 9) "Connection failed repeatedly. Tap Retry." else "Connection interrupted. Automatic retry pending.")
                    val latest = queue[id]
                    latest != null && latest.revision == rev && latest.stage == Stage.READY
                }
                else -> {
                    // A Rejected message is shown as is; any other exception gets the generic
                    // text.
                    queue.fail(id, rev, (failure as? Rejected)?.message ?: "Upload could not continue. Check account and configuration, then retry.")
                    false
                }
            }
        }
    }
}
