/*
 * Pushes photo capture defaults to the SDK without changing any local state.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.PhotoCaptureDefaults

suspend fun GarviraExampleController.syncPhotoCaptureDefaults(settings: PhotoCaptureDefaults) {
  garviraBluetoothSdk.setPhotoCaptureDefaults(settings)
}
