package com.garvira.bluetoothsdk.utils.audio

import com.garvira.bluetoothsdk.utils.NativeLog
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads a raw `pcm_s16le` URL, feeds the bytes into a [PcmStreamPlayer], and returns the
 * player's close() result. Owns the HTTP call so it can be cancelled cleanly — stopping
 * does NOT let HTTP keep pulling audio from the server.
 *
 * The URL must return raw PCM at the declared sampleRate/channels. Obviously-compressed
 * responses are rejected up front by `Content-Type` rather than by sniffing magic bytes.
 */
internal class PcmUrlPlayback(
    private val url: String,
    private val onPlayer: (PcmStreamPlayer) -> Unit, // called on the download thread once the player exists
) {
    companion object {
        private const val TAG = "PcmUrlPlayback"
        /**
         * One client is built on first use and shared by every instance. The read timeout limits
         * each wait for data, not the whole download.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }
        private const val READ_BUFFER_BYTES = 8 * 1024
        private val COMPRESSED_CONTENT_TYPES = setOf(
            "audio/mpeg", "audio/mp3", "audio/aac", "audio/ogg", "audio/opus", "audio/webm",
        )

        /** Lowercased, parameter-stripped media type (`"AUDIO/MP3; charset=x"` → `"audio/mp3"`). */
        internal fun mediaType(contentType: String?): String? =
            contentType?.substringBefore(';')?.trim()?.lowercase()?.ifEmpty { null }

        /**
         * A missing, empty or unlisted Content-Type is not treated as compressed, so such bodies
         * are played as raw PCM.
         */
        internal fun isCompressedAudio(contentType: String?): Boolean =
            mediaType(contentType) in COMPRESSED_CONTENT_TYPES

        /**
         * Pumps [input] through a [Pcm16ByteCarry] into [write], returning the total PCM byte
         * count handed off. Logs once if the stream ends mid-sample.
         */
        @Throws(IOException::class)
        internal fun pump(input: InputStream, write: (ByteArray) -> Unit): Long {
            val carry = Pcm16ByteCarry()
            val buffer = ByteArray(READ_BUFFER_BYTES)
            var written = 0L
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // When push returns null, no bytes are passed on for that read. `written` counts
                // bytes handed to [write], not bytes read, so a dropped trailing byte is excluded.
                carry.push(buffer, n)?.let {
                    write(it)
                    written += it.size
                }
            }
            if (carry.hasPendingByte) NativeLog.w(TAG, "response ended mid-sample; dropped 1 byte")
            return written
        }
    }

    /** The active player, once the call has produced one. */
    @Volatile
    var player: PcmStreamPlayer? = null
        private set

    @Volatile private var cancelled = false
    @Volatile private var call: Call? = null

    /**
     * Stop the download: cancel the in-flight HTTP call and abort (not drain) the player so
     * buffered audio is discarded.
     *
     * Safe to call before [run].
     */
    fun cancel() {
        cancelled = true
        // `call` is still null if run() has not created it yet. run() re-checks `cancelled` after
        // setting it, which covers that case.
        call?.cancel()
        player?.abort()
    }

    private fun aborted(): PcmUrlPlaybackException =
        PcmUrlPlaybackException("aborted", "aborted")

    private fun downloadFailed(error: Exception): PcmUrlPlaybackException =
        PcmUrlPlaybackException(
            "network_error",
            "PCM stream download failed: ${error.message ?: error.javaClass.simpleName}",
            error,
        )

    /**
     * Runs the download synchronously on the calling (worker) thread. Returns the player's
     * close() result on success; throws [PcmUrlPlaybackException] on failure (aborted / network /
     * http / unsupported_format).
     *
     * [makePlayer] builds the player.
     */
    @Throws(PcmUrlPlaybackException::class, InterruptedException::class)
    fun run(makePlayer: () -> PcmStreamPlayer): Long {
        if (cancelled) throw aborted()
        val request = Request.Builder().url(url).get().build()
        val pending = client.newCall(request)
        // The call is published before the re-check below, so cancel() can reach it from another
        // thread.
        call = pending
        // Close the cancel() race: if cancel() fired after `call` was set, pending.cancel() already
        // ran; if it fired before, this re-check catches it. Either way the request never proceeds.
        if (cancelled) throw aborted()

        val response: Response = try {
            pending.execute()
        } catch (e: IOException) {
            // Cancelling the call makes execute() throw IOException. Report that as aborted rather
            // than as a network error.
            if (cancelled) throw aborted()
            throw downloadFailed(e)
        }

        // `use` closes the response on every path, including the exceptions thrown inside.
        return response.use { resp ->
            if (!resp.isSuccessful) {
                throw PcmUrlPlaybackException(
                    "http_error",
                    "PCM stream request failed with HTTP ${resp.code}",
                )
            }
            val contentType = resp.header("Content-Type")
            if (isCompressedAudio(contentType)) {
                throw PcmUrlPlaybackException(
                    "unsupported_format",
                    "PCM stream URL returned ${mediaType(contentType)}, not raw PCM",
                )
            }

            val body = resp.body
                ?: throw PcmUrlPlaybackException("http_error", "empty response body")
            val localPlayer = makePlayer()
            // The player is published before onPlayer runs, so a cancel() from then on can abort
            // it.
            player = localPlayer
            onPlayer(localPlayer)
            // cancel() may have run before the player was published (its abort() was lost); honor
            // that cancel now so buffered audio is discarded, not drained.
            if (cancelled) {
                localPlayer.abort()
                throw aborted()
            }

            // Any pump failure is held back so the player is still closed before the error is
            // reported.
            var pumpError: Exception? = null
            try {
                pump(body.byteStream()) { localPlayer.writePcm(it) }
            } catch (e: Exception) {
                pumpError = e
            }
            // Cancelled mid-stream: skip close() on the aborted player.
            if (cancelled) throw aborted()
            val done = localPlayer.close() // exactly one close, on success or read error
            // cancel() may have arrived while close() was running.
            if (cancelled) throw aborted()
            // A read error wins over close()'s result, which is then discarded.
            if (pumpError != null) {
                throw downloadFailed(pumpError)
            }
            done
        }
    }
}
