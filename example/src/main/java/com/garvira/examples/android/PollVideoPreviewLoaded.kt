/*
 * Applies a loaded video poll result: writes the video URL, a camera status and upload details
 * into controller state, then logs a LIVE event.
 */
package com.garvira.examples.android

class PollVideoPreviewLoaded(
    private val controller: GarviraExampleController,
    private val bytes: Int?,
    private val contentType: String?,
    private val mediaUrl: String?,
    private val videoUrl: String,
    private val requestId: String?,
    private val uploadedAt: String?,
) {
  operator fun invoke() {
    // Unlike the photo path, mediaUrl and videoUrl are passed separately, and responseFormat is
    // fixed to "preview".
    controller.state = controller.state.copy(
      cameraStatus = "Camera: loaded video preview",
      videoPreviewDetails = controller.state.videoPreviewDetails
        .copyForVideoUpload(
          bytes = bytes,
          contentType = contentType,
          mediaUrl = mediaUrl,
          videoUrl = videoUrl,
          requestId = requestId,
          responseFormat = "preview",
          uploadedAt = uploadedAt,
        ),
      videoUrl = videoUrl,
    )
    controller.addEvent("LIVE", "local video ready $videoUrl")
  }
}
