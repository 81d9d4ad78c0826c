// The camera, stream and microphone of the Garvira Live stand-in. Photos are images it draws
// itself; clips and streams are MPEG transport streams (TransportStream); uploads and streams go to
// the URLs the phone names, which here are on loopback.
package com.garvira.stubs.glasses

import android.os.SystemClock
import android.util.Base64
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

class GlassesCamera(private val glasses: GarviraLiveGlasses) {
    /** Photos kept in the glasses' storage, by name. */
    val stored = linkedMapOf<String, ByteArray>()
    private val recordings = mutableMapOf<String, Long>()
    private var shots = 0

    @Volatile var streaming: String? = null
        private set
    private var publisher: Socket? = null
    private var whipSession: String? = null

    /** A frame the camera "sees": a gradient whose hue moves with every shot. */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val hue = (++shots % 12) / 12f
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, Color.HSBtoRGB(hue, x.toFloat() / width, 0.5f + 0.5f * y / height))
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun size(name: String) = when (name) {
        "low" -> 320 to 240
        "high" -> 1280 to 960
        "max" -> 1600 to 1200
        else -> 640 to 480
    }

    fun photo(request: JSONObject): JSONObject {
        val (width, height) = size(request.optString("size"))
        val photo = jpeg(width, height)
        val requestId = request.getString("requestId")
        val uploadUrl = request.optString("uploadUrl").takeIf { it.isNotEmpty() && !request.isNull("uploadUrl") }
        if (uploadUrl == null) {
            stored["$requestId.jpg"] = photo
            return JSONObject().put("bytes", photo.size).put("transferMethod", "glasses_storage")
        }
        upload(uploadUrl, requestId, "image/jpeg", photo)
        return JSONObject().put("bytes", photo.size).put("transferMethod", "wifi")
    }

    fun startVideo(request: JSONObject): JSONObject {
        recordings[request.getString("requestId")] = SystemClock.elapsedRealtime()
        return JSONObject().put("status", "recording_started")
    }

    fun stopVideo(request: JSONObject): JSONObject {
        val requestId = request.getString("requestId")
        val started = recordings.remove(requestId) ?: return JSONObject().put("status", "not_recording").put("error", "not_recording")
        val frames = ((SystemClock.elapsedRealtime() - started) / TransportStream.FRAME_MS).toInt().coerceAtLeast(8)
        val media = TransportStream()
        upload(request.getString("uploadUrl"), requestId, "video/mp2t", (0 until frames / 2).fold(ByteArray(0)) { clip, _ -> clip + media.chunk(2) })
        return JSONObject().put("status", "recording_stopped")
    }

    /** Uploads in the background, as the glasses do once they have answered; a failure is reported as an event. */
    private fun upload(url: String, requestId: String, type: String, body: ByteArray) = thread(isDaemon = true) {
        val target = url + (if ('?' in url) "&" else "?") + "requestId=$requestId"
        val error = runCatching {
            val connection = URL(target).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body) }
            connection.responseCode.also { connection.disconnect() }
        }.fold({ if (it in 200..299) null else "HTTP $it" }, { it.message ?: "upload failed" })
        if (error != null) glasses.event(JSONObject().put("type", "upload_failed").put("requestId", requestId).put("error", error))
    }

    /** RTMP and SRT go to the stream port as "PUBLISH <path>" then media; http(s) URLs take a WHIP offer. */
    fun startStream(request: JSONObject): JSONObject {
        stopStream()
        val streamId = request.getString("streamId")
        val url = URI(request.getString("url"))
        try {
            when (url.scheme) {
                "rtmp", "srt" -> {
                    val path = if (url.scheme == "srt") url.query.orEmpty().substringAfter("publish:") else url.path
                    val socket = Socket(url.host, url.port)
                    socket.getOutputStream().write("PUBLISH $path\n".toByteArray())
                    publisher = socket
                    thread(isDaemon = true) {
                        // Paced by the phone's clock, which the app's player runs on: the frames owed for the time gone by.
                        val media = TransportStream()
                        val started = SystemClock.elapsedRealtime()
                        var sent = 0L
                        runCatching {
                            while (!socket.isClosed) {
                                val owed = (SystemClock.elapsedRealtime() - started) / TransportStream.FRAME_MS - sent
                                if (owed > 0) socket.getOutputStream().write(media.chunk(owed.toInt())).also { sent += owed }
                                Thread.sleep(50)
                            }
                        }
                    }
                }
                else -> {
                    val connection = url.toURL().openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/sdp")
                    // The offer is a fixed SDP with only the two media lines and their codecs,
                    // without the ICE credentials and DTLS fingerprint that a WebRTC offer
                    // carries. The answer body is never read, and no media follows on this branch,
                    // unlike the RTMP and SRT one.
                    connection.outputStream.use { it.write("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 H264/90000\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n".toByteArray()) }
                    if (connection.responseCode != 201) error("WHIP endpoint answered HTTP ${connection.responseCode}")
                    // This keeps the endpoint URL itself, so stopStream sends its DELETE there. A
                    // WHIP client instead deletes the session resource that the endpoint names in
                    // its Location header.
                    whipSession = url.toString()
                }
            }
        } catch (e: Exception) {
            return JSONObject().put("streamId", streamId).put("state", "failed").put("error", "Could not reach ${url.host}:${url.port} (${e.message})")
        }
        streaming = streamId
        glasses.event(JSONObject().put("type", "stream_status").put("streamId", streamId).put("state", "streaming"))
        return JSONObject().put("streamId", streamId).put("state", "streaming").put("network", "wifi")
    }

    fun stopStream(): JSONObject {
        val streamId = streaming ?: return JSONObject().put("state", "stopped")
        publisher?.close()
        publisher = null
        whipSession?.let { session ->
            runCatching { (URL(session).openConnection() as HttpURLConnection).apply { requestMethod = "DELETE" }.responseCode }
        }
        whipSession = null
        streaming = null
        glasses.event(JSONObject().put("type", "stream_status").put("streamId", streamId).put("state", "stopped").put("terminal", true))
        return JSONObject().put("streamId", streamId).put("state", "stopped")
    }
}

/** While on, the microphone sends 100 ms of a 440 Hz tone (16 kHz PCM16) every 100 ms. */
class GlassesMic(private val glasses: GarviraLiveGlasses) {
    @Volatile private var on = false
    var enabled: Boolean
        get() = on
        set(value) {
            val start = value && !on
            on = value
            if (start) thread(isDaemon = true) { while (on) { send(); Thread.sleep(100) } }
        }
    private var sample = 0L

    private fun send() {
        val pcm = ByteArray(3200)
        for (i in 0 until 1600) {
            val v = (sin(2 * PI * 440 * sample++ / 16_000) * 8000).toInt()
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        glasses.event(JSONObject().put("type", "mic_audio").put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP)))
    }
}
