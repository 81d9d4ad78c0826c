/*
 * Records a photo upload server message as a controller event tagged "HTTP", without changing
 * state.
 */
package com.garvira.examples.android

internal suspend fun forwardPhotoUploadServerEvent(controller: GarviraExampleController, message: String) {
    controller.addEvent("HTTP", message)
}
