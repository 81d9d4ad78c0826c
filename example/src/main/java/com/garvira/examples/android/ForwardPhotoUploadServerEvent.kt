package com.garvira.examples.android

/**
 * Only logs server messages under the HTTP tag.
 */
private suspend fun forwardPhotoUploadServerEvent(controller: GarviraExampleController, message: String) {
    controller.addEvent("HTTP", message)
}
