// Stand-in for the laptop media server the example app works with, on loopback: it answers
// /health, takes photo and video uploads and serves the latest one for a request id, and takes
// the glasses' streams (RTMP and SRT on its stream port, WHIP over HTTP), serving each live
// stream's HLS playlist, of segments cut from what its publisher sent, while the stream is up.
package com.garvira.stubs.servers

import android.os.SystemClock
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

    /** A stretch of a stream as its publisher sent it, served as one HLS segment. */
    class Segment(val sequence: Int, val bytes: ByteArray, val seconds: Double)

    /** The latest segments of each stream path, oldest first. */
    val segments = ConcurrentHashMap<String, List<Segment>>()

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

    /**
     * RTMP and SRT publishers send "PUBLISH <path>", then media until they hang up; what arrives is
     * cut into a segment once a second, at the first read after it. Seconds are the phone's clock,
     * which the publisher and the app's player also run on here.
     */
    private fun receiveStream(publisher: java.net.Socket) {
        val input = publisher.getInputStream()
        val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
        val path = line.removePrefix("PUBLISH ").trim('/').takeIf { line.startsWith("PUBLISH ") } ?: return
        publishers[path] = publisher
        liveStreams += path
        segments[path] = emptyList()
        val pending = java.io.ByteArrayOutputStream()
        var started = SystemClock.elapsedRealtime()
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                pending.write(buffer, 0, read)
                val seconds = (SystemClock.elapsedRealtime() - started) / 1e3
                if (seconds >= SEGMENT_SECONDS) {
                    val kept = segments[path].orEmpty()
                    segments[path] = (kept + Segment((kept.lastOrNull()?.sequence ?: -1) + 1, pending.toByteArray(), seconds)).takeLast(KEPT_SEGMENTS)
                    pending.reset()
                    started = SystemClock.elapsedRealtime()
                }
            }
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
                val name = "$requestId.${if (type.startsWith("video")) "ts" else "jpg"}"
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
                    // A receive-only answer to each media section of the offer.
                    val media = exchange.requestBody.readBytes().decodeToString().lines().filter { it.startsWith("m=") }
                    if (media.none { it.startsWith("m=video") }) return respond(exchange, 400, "text/plain", "offer has no video".toByteArray())
                    liveStreams += stream
                    exchange.responseHeaders.add("Location", "/$path")
                    val answer = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media.joinToString("") { "$it\r\na=recvonly\r\n" }
                    respond(exchange, 201, "application/sdp", answer.toByteArray())
                } else {
                    liveStreams -= stream
                    respond(exchange, 200, "text/plain", ByteArray(0))
                }
            }
            path.endsWith("/index.m3u8") && path.removeSuffix("/index.m3u8") in liveStreams -> {
                val live = segments[path.removeSuffix("/index.m3u8")].orEmpty()
                val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${kotlin.math.ceil(live.maxOfOrNull { it.seconds } ?: SEGMENT_SECONDS).toInt()}\n")
                playlist.append("#EXT-X-MEDIA-SEQUENCE:${live.firstOrNull()?.sequence ?: 0}\n")
                live.forEach { playlist.append("#EXTINF:%.3f,\nsegment%d.ts\n".format(java.util.Locale.ROOT, it.seconds, it.sequence)) }
                respond(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().toByteArray())
            }
            SEGMENT_PATH.matches(path) -> {
                val (stream, sequence) = SEGMENT_PATH.matchEntire(path)!!.destructured
                segments[stream]?.firstOrNull { it.sequence == sequence.toInt() }?.let { respond(exchange, 200, "video/mp2t", it.bytes) }
                    ?: respond(exchange, 404, "text/plain", ByteArray(0))
            }
            else -> respond(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    companion object {
        const val SEGMENT_SECONDS = 1.0
        const val KEPT_SEGMENTS = 6
        private val SEGMENT_PATH = Regex("(.+)/segment(\\d+)\\.ts")
    }

    override fun close() {
        http.stop(0)
        streamSocket.close()
    }
}
