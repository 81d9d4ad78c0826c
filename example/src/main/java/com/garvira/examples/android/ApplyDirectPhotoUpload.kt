/*
 * Applies a photo received from the phone upload receiver to controller state. Uploads tied to
 * another pending request are logged and dropped; accepted ones clear the pending request and its
 * timeout job, then replace the preview details, file URI and status.
 */
package com.garvira.examples.android

import android.net.Uri
import com.garvira.examples.android.media.PhotoUpload

internal suspend fun applyDirectPhotoUpload(upload: PhotoUpload, controller: GarviraExampleController) {
    // Drop uploads that answer a different photo request than the one in flight.
    if (controller.activePhotoRequestId != null && upload.requestId != null && upload.requestId != controller.activePhotoRequestId) {
        controller.addEvent("HTTP", "ignoring stale phone upload ${upload.requestId}")
        return
    }
    controller.activePhotoRequestId = null
    controller.directPhotoTimeoutJob?.cancel()
    controller.directPhotoTimeoutJob = null
    val dimensions = imageDimensions(upload.photoFile)
    val fileUri = Uri.fromFile(upload.photoFile).toString()
    // The status is trimmed so that a missing request id leaves no trailing space.
    controller.state = controller.state.copy(
        photoPreviewDetails = controller.state.photoPreviewDetails.copyForUpload(
            byteCount = upload.byteCount,
            mimeType = "image/jpeg",
            originalFileUri = fileUri,
            requestId = upload.requestId,
            sourceLabel = "Phone receiver",
            width = dimensions?.first,
            height = dimensions?.second,
        ),
        lastPhotoPreviewFileUri = fileUri,
        photoStatus = "Camera: received phone upload ${upload.requestId.orEmpty()}".trim(),
    )
    controller.addEvent("LIVE", "phone photo ready ${upload.byteCount} bytes requestId=${upload.requestId.orEmpty()}")
}
