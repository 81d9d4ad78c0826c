/*
 * Turns the hotspot on or off through the SDK and returns its status event.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.HotspotStatusEvent

internal suspend fun GarviraExampleController.toggleHotspotStatus(next: Boolean): HotspotStatusEvent =
  garviraBluetoothSdk.setHotspotState(next)
