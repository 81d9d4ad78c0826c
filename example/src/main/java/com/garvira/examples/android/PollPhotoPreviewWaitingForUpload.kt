/*
 * Logs a LIVE event naming the awaited request ID; controller state is left untouched.
 */
package com.garvira.examples.android

class PollPhotoPreviewWaitingForUpload(
    private val controller: GarviraExampleController,
    private val requestId: String,
) {
  operator fun invoke() {
    controller.addEvent("LIVE", "waiting for upload $requestId")
  }
}
