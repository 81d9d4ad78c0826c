/*
 * Passes the Wi-Fi ADB enabled flag to the SDK without suspending.
 */
package com.garvira.examples.android

internal fun GarviraExampleController.setWifiAdbStateCall(enabled: Boolean) {
    garviraBluetoothSdk.invokeSetWifiAdbState(enabled)
}
