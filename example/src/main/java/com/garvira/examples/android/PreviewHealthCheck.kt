/*
 * Tracks preview readiness for the active stream, with a shared flag holding the previous result
 * between calls.
 */
package com.garvira.examples.android

import kotlin.jvm.internal.Ref

// Reports only transitions of the preview readiness for the still-active stream.
internal fun GarviraExampleController.previewHealthCheck(
    streamId: String,
    ready: Boolean,
    lastReady: Ref.BooleanRef,
    protocol: String,
) {
    // A stale stream returns early and leaves lastReady unchanged.
    if (activeStreamId != streamId) return
    // For example, false then true marks the preview ready, but true then true does nothing.
    if (ready && !lastReady.element) {
        state = state.copy(
            localPreviewReady = true,
            localStreamStatus = "${protocol.uppercase()} preview ready",
        )
        addEvent("LIVE", "${protocol.uppercase()} preview ready")
    } else if (!ready && lastReady.element) {
        state = state.copy(
            localPreviewReady = false,
            localStreamStatus = "${protocol.uppercase()} media path lost; preview may be frozen",
        )
        addEvent("TX", "${protocol.uppercase()} media path lost")
    }
    // Always updated, so the next call compares against this one.
    lastReady.element = ready
}
