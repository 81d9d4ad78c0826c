package com.garvira.examples.android

import com.garvira.bluetoothsdk.WifiScanResult

/**
 * Requests a Wi-Fi scan from the connected glasses and returns nearby networks.
 */
internal suspend fun GarviraExampleController.requestWifiScanNetworks(): List<WifiScanResult> = garviraBluetoothSdk.requestWifiScan()
