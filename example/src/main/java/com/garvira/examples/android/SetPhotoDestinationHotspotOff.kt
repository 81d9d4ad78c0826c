/*
 * Turns the hotspot off through the Bluetooth SDK and suspends until the call returns.
 */
package com.garvira.examples.android

internal suspend fun GarviraExampleController.setPhotoDestinationHotspotOff() {
    garviraBluetoothSdk.setHotspotState(false)
}
