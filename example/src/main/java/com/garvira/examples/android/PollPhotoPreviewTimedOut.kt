/*
 * Marks a photo poll timeout by changing only the camera status; no event is logged.
 */
package com.garvira.examples.android

class PollPhotoPreviewTimedOut(
    private val controller: GarviraExampleController,
) {
  operator fun invoke() {
    controller.state = controller.state.copy(
      cameraStatus = "Camera: timed out waiting for local server upload",
    )
  }
}
