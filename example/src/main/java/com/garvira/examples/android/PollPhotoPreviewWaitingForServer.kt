/*
 * Logs a LIVE event for the waiting-for-server poll step, leaving controller state untouched.
 */
package com.garvira.examples.android

class PollPhotoPreviewWaitingForServer(
    private val controller: GarviraExampleController,
) {
  operator fun invoke() {
    controller.addEvent("LIVE", "waiting for local photo server")
  }
}
