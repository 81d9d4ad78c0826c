/*
 * Applies a loaded photo poll result: writes the photo URL, a camera status and upload details
 * into controller state, then logs a LIVE event.
 */
package com.garvira.examples.android

class PollPhotoPreviewLoaded(
    private val controller: GarviraExampleController,
    private val bytes: Int?,
    private val contentType: String?,
    private val photoUrl: String,
    private val requestId: String?,
    private val uploadedAt: String?,
) {
  operator fun invoke() {
    controller.state = controller.state.copy(
      cameraStatus = "Camera: loaded photo preview",
      photoPreviewDetails = controller.state.photoPreviewDetails
        .copyForUpload(
          bytes = bytes,
          contentType = contentType,
          sourceUrl = photoUrl,
          requestId = requestId,
          source = "Cloud server",
          uploadedAt = uploadedAt,
        ),
      photoUrl = photoUrl,
    )
    controller.addEvent("LIVE", "local photo ready $photoUrl")
  }
}
