/*
 * Marks the active stream's preview ready and logs it, then starts health polling on its URL.
 */
package com.garvira.examples.android

internal fun GarviraExampleController.previewReadinessCheck(streamId: String, protocol: String, streamUrl: String) {
    // Stale streams are ignored.
    if (activeStreamId != streamId) return
    state = state.copy(
        localPreviewReady = true,
        localStreamStatus = "${protocol.uppercase()} preview ready",
    )
    addEvent("LIVE", "${protocol.uppercase()} preview ready")
    startPreviewHealthPoll(streamUrl, protocol, streamId)
}
