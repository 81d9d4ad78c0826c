/*
 * Picks a reachability message for streamUrl by matching the protocol name.
 */
package com.garvira.examples.android

internal fun reachabilityMessage(
    selectedProtocol: String,
    streamUrl: String,
): String {
    return if (selectedProtocol == "rtmp") {
        localRtmpReachabilityMessage(streamUrl)
    } else if (selectedProtocol == "srt") {
        localSrtReachabilityMessage(streamUrl)
    } else {
        // Any other value, even "RTMP" in uppercase, gets the WebRTC message.
        localWebrtcReachabilityMessage(streamUrl)
    }
}
