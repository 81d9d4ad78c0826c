/*
 * Asks the SDK to stop the recording for a request id, passing the upload URL along.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.VideoRecordingStatusEvent

internal suspend fun GarviraExampleController.stopVideoRecordingStatus(requestId: String, uploadUrl: String): VideoRecordingStatusEvent =
  garviraBluetoothSdk.stopVideoRecording(requestId, uploadUrl)
