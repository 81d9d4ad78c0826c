/*
 * Has the controller's SDK forget the connected Wi-Fi network by its SSID, and returns that
 * result.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.WifiForgetResult
import com.garvira.bluetoothsdk.WifiStatus

internal suspend fun forgetCurrentWifiNetworkResult(
    controller: GarviraExampleController,
    wifi: WifiStatus.Connected,
): WifiForgetResult = controller.garviraBluetoothSdk.forgetWifiNetwork(wifi.ssid)
