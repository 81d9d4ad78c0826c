/*
 * Logs a WebRTC receiver message under "GST". While the direct phone receiver is running and no
 * preview is ready yet, it also copies the message into the stream's last-event text.
 */
package com.garvira.examples.android

internal suspend fun recordDirectWhipReceiver(controller: GarviraExampleController, message: String) {
    controller.addEvent("GST", message)
    if (controller.isDirectPhoneWebRtcSelected() && controller.state.directStreamReceiverRunning && !controller.state.streamPreviewReady) {
        controller.state = controller.state.copy(
            streamLastEvent = "WebRTC phone receiver: $message",
        )
    }
}
