/*
 * Reads the glasses media volume from the SDK without suspending and returns the result as-is;
 * controller state is unchanged.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.GlassesMediaVolumeGetResult

class RefreshGlassesMediaVolumeResult(
    private val controller: GarviraExampleController,
) {
  operator fun invoke(): GlassesMediaVolumeGetResult {
    return controller.garviraBluetoothSdk.getGlassesMediaVolume()
  }
}
