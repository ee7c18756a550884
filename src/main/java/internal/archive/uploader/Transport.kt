package internal.archive.uploader

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/** The one HTTP client; transfers derive per-network clients from it. */
internal val transport = OkHttpClient()

/** Runs the call without blocking the coroutine; cancelling the coroutine cancels the call. */
internal suspend fun Call.response(): Response = suspendCancellableCoroutine { continuation ->
  continuation.invokeOnCancellation { cancel() }
  enqueue(object : Callback {
    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
    override fun onResponse(call: Call, response: Response) = continuation.resume(response)
  })
}
