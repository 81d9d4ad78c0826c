/*
 * Tiny HTTP servers on the phone that the glasses reach over Wi-Fi. PhoneHttpServer binds a free
 * port on construction and serves each connection on its own daemon thread. It parses the request
 * line, the headers and a Content-Length body, passes a Request to the subclass's handle, writes
 * back the Response and closes. PhoneUploadReceiver saves POSTed photos to files and reports them.
 * DirectWhipReceiver passes WHIP offers to a WebRtcReceiver and returns its SDP answer. Each
 * subclass builds the URL it gives the glasses from the phone's Wi-Fi address and the bound port.
 */
package com.garvira.examples.android.media

import android.content.Context
import android.net.wifi.WifiManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.freedesktop.gstreamer.WebRtcReceiver

/** A photo the glasses uploaded to this phone. */
data class PhotoUpload(val requestId: String?, val photoFile: File, val byteCount: Long)

/** A small HTTP/1.1 server on this phone: one request per connection, answered by [handle]. */
abstract class PhoneHttpServer {
    class Request(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray)

    class Response(val code: Int, val contentType: String, val body: ByteArray)

    /**
     * Port 0 lets the system pick any free port, and the socket is listening as soon as the object
     * is constructed.
     */
    private val socket = ServerSocket(0)
    val port: Int get() = socket.localPort

    init {
        // The accept loop runs on a daemon thread, so it never keeps the process alive; it ends
        // when accept fails, which stop causes by closing the socket.
        thread(isDaemon = true, name = javaClass.simpleName) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Each connection gets its own thread, and use closes the socket once serve
                // returns or throws.
                thread(isDaemon = true) { client.use(::serve) }
            }
        }
    }

    protected abstract fun handle(request: Request): Response

    /**
     * Closing the socket makes the pending accept throw, which ends the accept loop.
     */
    fun stop() = socket.close()

    /** This phone's address on its Wi-Fi, where the glasses reach it; loopback when it has none. */
    protected fun host(context: Context): String {
        @Suppress("DEPRECATION")
        val ip = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.ipAddress ?: 0
        return if (ip == 0) "127.0.0.1" else (0 until 4).joinToString(".") { ((ip shr (8 * it)) and 0xFF).toString() }
    }

    private fun serve(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        // "POST /photo?requestId=a1 HTTP/1.1" gives method "POST" and target
        // "/photo?requestId=a1"; a line with no space gets target "/".
        val (method, target) = line(input).split(" ").let { it[0] to it.getOrElse(1) { "/" } }
        var length = 0
        while (true) {
            // The blank line after the headers ends the loop, and so does end of stream, since
            // line then returns an empty string.
            val header = line(input).ifEmpty { break }
            // Only Content-Length sizes the body and other headers are skipped; a non-numeric
            // value makes toInt throw out of serve, and the socket is then closed by use.
            if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        // read may return fewer bytes than asked, so the loop runs until exactly length bytes
        // arrive; if the stream ends first, serve returns without sending any response.
        val body = ByteArray(length).also { var read = 0; while (read < length) read += input.read(it, read, length - read).also { n -> if (n < 0) return } }
        // "a=1&b&c=x%20y" keeps only the pairs with '=', giving {a=1, c=x y}; when a key repeats,
        // associate keeps its last value.
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // Any exception from handle becomes a 500 reply whose body is the exception message.
        val response = runCatching { handle(Request(method, target.substringBefore('?'), query, body)) }
            .getOrElse { Response(500, "text/plain", (it.message ?: "error").toByteArray()) }
        client.getOutputStream().apply {
            // The reason phrase is always "X", and Connection: close matches the
            // one-request-per-connection loop.
            write("HTTP/1.1 ${response.code} X\r\nContent-Type: ${response.contentType}\r\nContent-Length: ${response.body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(response.body)
            flush()
        }
    }

    /**
     * Reads bytes up to LF, drops every CR, and stops at end of stream, so a closed connection
     * yields an empty string.
     */
    private fun line(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) out.write(b)
        }
        return out.toString("UTF-8")
    }
}

/** Takes photos the glasses upload to this phone, keeps each in [dir] and hands it to [onUpload]. */
class PhoneUploadReceiver(
    private val dir: File,
    private val onUpload: (PhotoUpload) -> Unit,
    private val onServerEvent: (String) -> Unit,
) : PhoneHttpServer() {
    fun uploadUrl(context: Context, requestId: String) = "http://${host(context)}:$port/photo?requestId=$requestId"

    override fun handle(request: Request): Response {
        // Anything other than POST /photo gets an empty 404.
        if (request.method != "POST" || request.path != "/photo") return Response(404, "text/plain", ByteArray(0))
        val requestId = request.query["requestId"]
        // Uploads with the same requestId write to the same file; without one, the name uses the
        // current time in milliseconds.
        val file = File(dir, "phone_${requestId ?: System.currentTimeMillis()}.jpg").apply { writeBytes(request.body) }
        onServerEvent("phone receiver got ${request.body.size} bytes for ${requestId ?: "no request"}")
        // onUpload runs on the connection's thread after the file is written and before the 200
        // reply is sent.
        onUpload(PhotoUpload(requestId, file, request.body.size.toLong()))
        return Response(200, "application/json", "{\"ok\":true}".toByteArray())
    }
}

/**
 * The direct phone stream's WHIP endpoint: it takes the glasses' WebRTC offer and answers with
 * GStreamer's receiving pipeline. Proxy lines and receiver lines are reported apart.
 */
class DirectWhipReceiver(
    private val onProxyLine: (String) -> Unit,
    onReceiverLine: (String) -> Unit,
    onIncomingVideo: (String) -> Unit,
) : PhoneHttpServer() {
    /**
     * Created with the server, so the receiver and server callbacks live as long as this object.
     */
    private val receiver = WebRtcReceiver(onReceiverLine, onIncomingVideo)

    fun whipUrl(context: Context) = "http://${host(context)}:$port/whip"

    override fun handle(request: Request): Response {
        // Every request is reported, including ones answered 405.
        onProxyLine("${request.method} ${request.path} (${request.body.size} bytes)")
        // The path is not checked. POST carries the SDP offer and gets the answer with WHIP's 201.
        // DELETE builds its 200 and then stops the receiver. Any other method gets 405.
        return when (request.method) {
            "POST" -> Response(201, "application/sdp", receiver.answer(request.body.decodeToString()).toByteArray())
            "DELETE" -> Response(200, "text/plain", ByteArray(0)).also { receiver.stop() }
            else -> Response(405, "text/plain", ByteArray(0))
        }
    }
}
