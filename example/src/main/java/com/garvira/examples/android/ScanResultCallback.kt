/*
 * Feeds Bluetooth scan results and diagnostics from the SDK callback into the controller's state
 * and event log.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.Device
import com.garvira.bluetoothsdk.GarviraBluetoothScanCallback
import com.garvira.bluetoothsdk.ScanDiagnostic

class ScanResultCallback(private val controller: GarviraExampleController) : GarviraBluetoothScanCallback() {
  override fun onResults(devices: List<Device>) {
    controller.state = controller.state.copy(
      devices = devices,
      scanHint = if (devices.isEmpty()) controller.state.scanHint else null
    )
  }

  override fun onDiagnostic(diagnostic: ScanDiagnostic) {
    controller.state = controller.state.copy(scanHint = diagnostic.message)
    controller.addEvent("BLE", diagnostic.message)
  }
}
