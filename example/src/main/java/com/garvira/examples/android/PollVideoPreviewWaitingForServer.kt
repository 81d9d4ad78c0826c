/*
 * Logs a LIVE event for the waiting-for-video-server poll step; state is untouched.
 */
package com.garvira.examples.android

class PollVideoPreviewWaitingForServer(
    private val controller: GarviraExampleController,
) {
  operator fun invoke() {
    controller.addEvent("LIVE", "waiting for local video server")
  }
}
