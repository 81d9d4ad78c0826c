/*
 * Asks the SDK to start video recording for the given request id and returns the status event it
 * reports.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.VideoRecordingRequest
import com.garvira.bluetoothsdk.VideoRecordingStatusEvent

internal suspend fun GarviraExampleController.startVideoRecordingStatus(requestId: String): VideoRecordingStatusEvent =
  garviraBluetoothSdk.startVideoRecording(VideoRecordingRequest(requestId, true, true, quality = 1))
