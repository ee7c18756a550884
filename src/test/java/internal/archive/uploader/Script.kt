/*
 * Puts a queue of canned replies in place of the network behind the app's OkHttp client, answered
 * first in first out, and records each request with its body bytes so tests can check them.
 */
package internal.archive.uploader

import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/** Answers an HTTP client's calls in order from a script, and keeps what was asked. */
class Script : Interceptor {
  private class Reply(val code: Int, val body: String, val range: String?)
  private val replies = ConcurrentLinkedQueue<Reply>()
  val requests = ConcurrentLinkedQueue<Pair<Request, ByteArray>>()

  fun reply(code: Int, body: String = "", range: String? = null) = apply { replies += Reply(code, body, range) }

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    requests += request to Buffer().also { request.body?.writeTo(it) }.readByteArray()
    // Throws NoSuchElementException once the queued replies run out, so a test must queue one
    // reply for each call it expects.
    val reply = replies.remove()
    return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(reply.code).message("scripted")
      .apply { reply.range?.let { header("Range", it) } }
      .body(reply.body.toResponseBody("application/json".toMediaType())).build()
  }
}

/** The app with its HTTP client answered by a [Script]. */
class ScriptedApp : ArchiveApp() {
  val script = Script()
  /**
   * Each read builds a new client from transport with the script added, so every such client
   * shares one reply queue and one request log.
   */
  override val http get() = transport.newBuilder().addInterceptor(script).build()
}
