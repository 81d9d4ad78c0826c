/*
 * Receives BLE scan results, keeps only devices whose advertised name starts with one of two
 * prefixes, and records each such name once in the caller's shared list. The first time a name is
 * seen it is logged and reported through Bridge; batch results are ignored and scan failures only
 * logged.
 */
package com.garvira.bluetoothsdk.sgcs

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.utils.NativeLog

class FoundDeviceScanCallback(private val foundDeviceNames: MutableList<String>) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        val deviceName = device.name
        val address = device.address
        // Devices that advertise no name are dropped before the prefix test.
        if (deviceName != null) {
            if (deviceName.startsWith("Nex1-") || deviceName.startsWith("GARVIRA_DISPLAY_")) {
                Bridge.log("bleScanCallback onScanResult: $deviceName address $address")
                // The caller owns the list and locks on it too, so the contains check and the add
                // run as one step; two results for the same name report it once.
                synchronized(foundDeviceNames) {
                    if (!foundDeviceNames.contains(deviceName)) {
                        foundDeviceNames.add(deviceName)
                        Bridge.log("Found smart glasses: $deviceName")
                        Bridge.sendDiscoveredDevice("Garvira Display", deviceName)
                    }
                }
            }
        }
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
    }

    override fun onScanFailed(errorCode: Int) {
        NativeLog.e("GarviraNex", "BLE scan failed with code: $errorCode")
    }
}
