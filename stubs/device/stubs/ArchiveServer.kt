// Stand-in for the archive's server and for Cloud Storage's resumable uploads, over a folder of
// files (the store). The session endpoint lists folders and opens upload sessions for the holder
// of a Firebase stand-in ID token; port 443 takes the session's bytes as Cloud Storage does and
// files the finished object in the store. Its TLS key comes from stubs/tls.sh.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.google.firebase.auth.Tokens
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ArchiveServer(
  private val store: File,
  private val port: Int = 8443,
  private val storagePort: Int = 443,
  private val pageSize: Int = 4,
  tls: File = File("target/stub-tls/server.p12"),
) {
  private class Session(val uid: String, val uploadId: String, val path: String, val size: Long, val type: String) {
    val bytes = ByteArrayOutputStream()
  }

  private val sessions = ConcurrentHashMap<String, Session>()
  private val finished = ConcurrentHashMap.newKeySet<String>()
  private val types = ConcurrentHashMap<String, String>()
  private val context = SSLContext.getInstance("TLS").apply {
    val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(tls).use { load(it, "changeit".toCharArray()) } }
    init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
  }
  private val servers = listOf(port to ::session, storagePort to ::storage).map { (at, handler) ->
    HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), at), 0).apply {
      httpsConfigurator = HttpsConfigurator(context)
      executor = Executors.newCachedThreadPool()
      createContext("/") { exchange -> exchange.use { runCatching { handler(it) }.onFailure { _ -> reply(it, 500) } } }
    }
  }

  /** The session endpoint to enter in the app's Setup. */
  val endpoint get() = "https://localhost:$port/session"

  fun start() = apply { servers.forEach { it.start() } }

  fun stop() = servers.forEach { it.stop(0) }

  private fun reply(exchange: HttpExchange, code: Int, json: JSONObject? = null) {
    val body = json?.toString()?.toByteArray() ?: ByteArray(0)
    if (json != null) exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.write(body)
  }

  /** The uid named as subject by the Bearer token, or null when there is no readable one. */
  private fun caller(exchange: HttpExchange): String? = runCatching {
    val token = exchange.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ")
    Tokens.claims(token).getString("sub")
  }.getOrNull()

  private fun session(exchange: HttpExchange) {
    val uid = caller(exchange) ?: return reply(exchange, 401)
    if (exchange.requestMethod == "POST") return open(exchange, uid)
    val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val folder = query["folder"].orEmpty()
    val dir = File(store, folder)
    if (".." in folder || !dir.isDirectory) return reply(exchange, 404)
    val entries = dir.listFiles().orEmpty().filter { !it.name.startsWith(".") }
      .sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name })
    val from = query["pageToken"]?.toInt() ?: 0
    val page = entries.drop(from).take(pageSize)
    val folders = JSONArray()
    val files = JSONArray()
    for (entry in page) {
      val path = folder + entry.name
      if (entry.isDirectory) folders.put("$path/")
      else files.put(JSONObject().put("path", path).put("name", entry.name).put("size", entry.length())
        .put("contentType", types[path] ?: URLConnection.guessContentTypeFromName(entry.name) ?: "application/octet-stream")
        .put("updated", Instant.ofEpochMilli(entry.lastModified()).toString()))
    }
    val next = (from + pageSize).takeIf { it < entries.size }?.toString()
    reply(exchange, 200, JSONObject().put("folders", folders).put("files", files).put("nextPageToken", next ?: JSONObject.NULL))
  }

  private fun open(exchange: HttpExchange, uid: String) {
    val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
    val uploadId = request.getString("uploadId")
    if ("$uid/$uploadId" in finished) return reply(exchange, 200, JSONObject().put("complete", true))
    val path = request.optString("folder") + request.getString("name")
    if (File(store, path).exists()) return reply(exchange, 409)
    val id = UUID.randomUUID().toString()
    sessions[id] = Session(uid, uploadId, path, request.getString("size").toLong(), request.getString("contentType"))
    // Real Cloud Storage session URIs carry the bucket's object path and an upload_id query; this
    // stub's is only /upload/ plus a random UUID, which storage() looks up.
    reply(exchange, 200, JSONObject().put("sessionUrl", "https://storage.googleapis.com/upload/$id"))
  }

  private fun storage(exchange: HttpExchange) {
    val session = sessions[exchange.requestURI.path.removePrefix("/upload/")] ?: return reply(exchange, 404)
    // The total after the slash must be digits here; Cloud Storage also accepts "*" for a total
    // not yet known, which this stub answers with 400.
    val range = Regex("""bytes (\*|(\d+)-(\d+))/(\d+)""").matchEntire(exchange.requestHeaders.getFirst("Content-Range").orEmpty())
      ?: return reply(exchange, 400)
    val body = exchange.requestBody.readBytes()
    synchronized(session) {
      if (range.groupValues[2].isNotEmpty() && range.groupValues[2].toLong() == session.bytes.size().toLong()) session.bytes.write(body)
      val held = session.bytes.size().toLong()
      if (held < session.size) {
        if (held > 0) exchange.responseHeaders.add("Range", "bytes=0-${held - 1}")
        return reply(exchange, 308)
      }
      File(store, session.path).apply { parentFile?.mkdirs() }.writeBytes(session.bytes.toByteArray())
      types[session.path] = session.type
      finished += "${session.uid}/${session.uploadId}"
      sessions.values.remove(session)
      // Finishes with 201 and an empty body, whereas Cloud Storage answers the final chunk with
      // the new object's metadata as JSON.
      reply(exchange, 201)
    }
  }

  companion object {
    /** Serves the store folder given first, on the session port given second (8443 by default). */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = ArchiveServer(File(args.getOrElse(0) { "store" }).apply { mkdirs() }, args.getOrNull(1)?.toInt() ?: 8443).start()
      println("Archive endpoint: ${server.endpoint} (storage on port 443); Ctrl-C stops it")
    }
  }
}
