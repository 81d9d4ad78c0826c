/*
 * Waits five seconds, then stops a still-running direct phone WebRTC receiver and clears the
 * stream and preview URLs.
 */
package com.garvira.examples.android

import kotlinx.coroutines.delay

internal suspend fun GarviraExampleController.clearStreamAfterDelay() {
  delay(5_000)
  if (isDirectPhoneWebRtcSelected() && state.directStreamReceiverRunning) {
    activeStreamId = null
    stopDirectPhoneStreamReceiver("WebRTC direct phone stopped")
    state = state.copy(streaming = false, streamUrl = null, previewUrl = null)
  }
}
