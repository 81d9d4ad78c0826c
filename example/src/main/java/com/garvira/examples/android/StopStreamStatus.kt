package com.garvira.examples.android

import com.garvira.bluetoothsdk.StreamStatusEvent

/** Stops the stream and returns the resulting status event. */
suspend fun GarviraExampleController.stopStreamStatus(): StreamStatusEvent {
    // Suspends until the SDK's stopStream completes, then returns its event directly.
    return garviraBluetoothSdk.stopStream()
}
