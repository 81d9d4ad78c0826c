/*
 * Helpers for the example app. One derives the media server's health-check URL from an upload URL.
 * One reads an image file's pixel size without decoding its pixels. The rest build the user-facing
 * setup and troubleshooting texts for the RTMP, SRT and WebRTC local streams; the RTMP and SRT
 * texts take host and port from the stream URL through hostPort.
 */
package com.garvira.examples.android

import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Where the media server's health check answered. */
data class WebhookReachability(val healthUrl: String, val host: String)

/** The media server's `/health`, beside the upload URL it was given. */
fun webhookHealthUrl(uploadUrl: String): String {
    /**
     * Trimming first means stray spaces pasted into a text field do not break parsing.
     */
    val url = Uri.parse(uploadUrl.trim())
    /**
     * require throws IllegalArgumentException with this message for any other scheme, and also
     * when the text parses with no scheme at all.
     */
    require(url.scheme == "http" || url.scheme == "https") { "The media server URL must start with http:// or https://" }
    return "${url.scheme}://${url.encodedAuthority}/health"
}

/** Width and height of an image file, or null when it is not one. */
fun imageDimensions(file: File): Pair<Int, Int>? {
    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
    // pixels, so its return value is ignored.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    // A file that cannot be decoded leaves the sizes non-positive, which yields null instead of a
    // pair.
    return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
}

private fun hostPort(streamUrl: String) = Uri.parse(streamUrl).let { "${it.host}:${it.port}" }

fun localRtmpSetupMessage(streamUrl: String) =
    "RTMP: the glasses publish to $streamUrl. Keep the laptop media server's RTMP listener on ${hostPort(streamUrl)} running."

fun localSrtSetupMessage(streamUrl: String) =
    "SRT: the glasses call $streamUrl. Keep the laptop media server's SRT listener on ${hostPort(streamUrl)} running."

/**
 * The WebRTC texts show the full WHIP URL, not just host and port.
 */
fun localWebrtcSetupMessage(streamUrl: String) =
    "WebRTC: the glasses send their WHIP offer to $streamUrl. Keep the laptop media server running."

fun localRtmpReachabilityMessage(streamUrl: String) =
    "No RTMP preview yet: check that the glasses' Wi-Fi reaches ${hostPort(streamUrl)} and that nothing blocks it."

fun localSrtReachabilityMessage(streamUrl: String) =
    "No SRT preview yet: check that the glasses' Wi-Fi reaches ${hostPort(streamUrl)} and that nothing blocks it."

fun localWebrtcReachabilityMessage(streamUrl: String) =
    "No WebRTC preview yet: check that the glasses' Wi-Fi reaches $streamUrl."
