// Stand-in for GStreamer's WebRTC receiving pipeline (webrtcbin), which has no build for this
// machine. It checks the offer, answers it with a receive-only SDP, reports its pipeline states as
// GStreamer would log them, and the incoming video pad that the offer's video section announces.
// No media flows.
package org.freedesktop.gstreamer

class WebRtcReceiver(private val log: (String) -> Unit, private val onVideoPad: (String) -> Unit = {}) {
    @Volatile var playing = false
        private set

    /** The answer to a WHIP offer; an offer without a video section is refused. */
    fun answer(offer: String): String {
        val media = offer.lines().filter { it.startsWith("m=") }
        require(media.any { it.startsWith("m=video") }) { "offer has no video" }
        log("webrtcbin: remote offer with ${media.size} media section(s)")
        playing = true
        log("pipeline state PLAYING")
        // The video section's first payload type names its codec in an rtpmap line, if any.
        val video = offer.lines().first { it.startsWith("m=video") }.split(' ').getOrNull(3)
        val codec = offer.lines().firstOrNull { it.startsWith("a=rtpmap:$video ") }?.substringAfter(' ')?.substringBefore('/') ?: "payload $video"
        onVideoPad(codec)
        log("pad-added: incoming video ($codec)")
        return buildString {
            append("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            media.forEach { append(it).append("\r\na=recvonly\r\n") }
        }
    }

    fun stop() {
        if (!playing) return
        playing = false
        log("pipeline state NULL")
    }
}
