/*
 * Logs a LIVE event naming the awaited video request ID; state is left untouched.
 */
package com.garvira.examples.android

class PollVideoPreviewWaitingForUpload(
    private val controller: GarviraExampleController,
    private val requestId: String,
) {
  operator fun invoke() {
    controller.addEvent("LIVE", "waiting for video upload $requestId")
  }
}
