/*
 * Warms up the camera at the given photo size and optional exposure, returning its status event.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.CameraStatusEvent
import com.garvira.bluetoothsdk.PhotoSize

internal suspend fun GarviraExampleController.warmUpCameraStatus(size: PhotoSize, exposureTimeNs: Long?): CameraStatusEvent {
    // Passes a fixed 30-second timeout.
    return garviraBluetoothSdk.warmUpCamera(
        size = size,
        exposureTimeNs = exposureTimeNs,
        timeoutMs = 30000,
    )
}
