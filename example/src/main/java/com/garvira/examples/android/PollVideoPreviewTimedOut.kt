/*
 * Records a video poll timeout in controller state with an error-format preview and a cleared
 * pending flag; no event is logged.
 */
package com.garvira.examples.android

class PollVideoPreviewTimedOut(
    private val controller: GarviraExampleController,
    private val requestId: String?,
) {
  operator fun invoke() {
    controller.state = controller.state.copy(
      cameraStatus = "Camera: timed out waiting for local server video upload",
      videoPreviewDetails = controller.state.videoPreviewDetails
        .copyForVideoUpload(
          headline = "Timed out waiting for local server upload",
          requestId = requestId,
          responseFormat = "error",
        ),
      videoPreviewPending = false,
    )
  }
}
