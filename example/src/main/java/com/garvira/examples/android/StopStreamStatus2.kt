package com.garvira.examples.android

import com.garvira.bluetoothsdk.StreamStatusEvent

/** Stops the stream and returns the resulting status event. */
suspend fun GarviraExampleController.stopStreamStatus2(): StreamStatusEvent = garviraBluetoothSdk.stopStream()
