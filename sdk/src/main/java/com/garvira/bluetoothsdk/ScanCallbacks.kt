package com.garvira.bluetoothsdk

interface ScanCallback {
    fun onComplete(devices: List<Device>)
}

interface ScanDiagnosticCallback {
    fun onDiagnostic(diagnostic: ScanDiagnostic)
}

enum class ScanStopReason { COMPLETED, STOPPED }

/** Why a completed scan found no glasses. */
data class ScanDiagnostic(val message: String)

/** The app's scan callback: the glasses found so far, and the diagnostic of an empty scan. */
abstract class GarviraBluetoothScanCallback : ScanCallback, ScanDiagnosticCallback {
    abstract fun onResults(devices: List<Device>)

    override fun onDiagnostic(diagnostic: ScanDiagnostic) {}

    override fun onComplete(devices: List<Device>) = onResults(devices)
}
