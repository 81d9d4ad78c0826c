// Stand-in for the laptop media server the example app works with, on loopback: it answers
// /health, takes photo and video uploads and serves the latest one for a request id, and takes
// the glasses' streams (RTMP and SRT on its stream port, WHIP over HTTP), serving each live
// stream's HLS playlist while the stream is up.
package com.garvira.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

class MediaServer : AutoCloseable {
    class Upload(val requestId: String, val bytes: ByteArray, val contentType: String, val uploadedAt: String, val name: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val streamSocket = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
    val uploads = CopyOnWriteArrayList<Upload>()

    /** Stream paths ("live/demo") with a publisher connected now. */
    val liveStreams: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val publishers = ConcurrentHashMap<String, java.net.Socket>()

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"
    val uploadUrl get() = "$baseUrl/upload"
    val streamPort get() = streamSocket.localPort

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        thread(isDaemon = true, name = "MediaServerStreams") {
            while (!streamSocket.isClosed) {
                val publisher = runCatching { streamSocket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { publisher.use { receiveStream(it) } }
            }
        }
    }

    /** RTMP and SRT publishers send "PUBLISH <path>", then media until they hang up. */
    private fun receiveStream(publisher: java.net.Socket) {
        val input = publisher.getInputStream().bufferedReader()
        val path = input.readLine()?.removePrefix("PUBLISH ")?.trim('/') ?: return
        publishers[path] = publisher
        liveStreams += path
        try {
            while (input.read() >= 0) Unit
        } finally {
            // A newer publisher of the same path keeps it live.
            if (publishers.remove(path, publisher)) liveStreams -= path
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "health" -> respond(exchange, 200, "text/plain", "ok".toByteArray())
            path == "upload" && exchange.requestMethod == "POST" -> {
                val requestId = query["requestId"] ?: return respond(exchange, 400, "text/plain", "requestId missing".toByteArray())
                val type = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                val name = "$requestId.${if (type.startsWith("video")) "mjpeg" else "jpg"}"
                uploads += Upload(requestId, exchange.requestBody.readBytes(), type, Instant.now().toString(), name)
                respond(exchange, 200, "application/json", "{\"ok\":true}".toByteArray())
            }
            path == "uploads/latest" -> {
                val upload = uploads.lastOrNull { it.requestId == query["requestId"] }
                    ?: return respond(exchange, 404, "application/json", "{\"error\":\"no upload yet\"}".toByteArray())
                val url = "$baseUrl/media/${upload.name}"
                val body = JSONObject().put("requestId", upload.requestId).put("bytes", upload.bytes.size).put("contentType", upload.contentType)
                    .put("url", url).put("mediaUrl", url).put("uploadedAt", upload.uploadedAt)
                respond(exchange, 200, "application/json", body.toString().toByteArray())
            }
            path.startsWith("media/") -> uploads.lastOrNull { it.name == path.removePrefix("media/") }
                ?.let { respond(exchange, 200, it.contentType, it.bytes) } ?: respond(exchange, 404, "text/plain", ByteArray(0))
            path.endsWith("/whip") -> {
                val stream = path.removeSuffix("/whip")
                if (exchange.requestMethod == "POST") {
                    liveStreams += stream
                    exchange.responseHeaders.add("Location", "/$path")
                    respond(exchange, 201, "application/sdp", "v=0\r\ns=whip answer\r\n".toByteArray())
                } else {
                    liveStreams -= stream
                    respond(exchange, 200, "text/plain", ByteArray(0))
                }
            }
            path.endsWith("/index.m3u8") && path.removeSuffix("/index.m3u8") in liveStreams ->
                respond(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n".toByteArray())
            else -> respond(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    override fun close() {
        http.stop(0)
        streamSocket.close()
    }
}
