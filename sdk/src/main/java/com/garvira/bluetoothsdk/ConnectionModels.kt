/*
 * Ends a scan, optionally reporting a diagnostic first, then delivering the devices.
 */
package com.garvira.bluetoothsdk

internal fun ScanCallback.completeScan(
    reason: ScanStopReason,
    devices: List<Device>,
    diagnostic: () -> ScanDiagnostic?
) {
    try {
        if (this is ScanDiagnosticCallback &&
            reason == ScanStopReason.COMPLETED &&
            devices.isEmpty()
        ) {
            diagnostic()?.let { onDiagnostic(it) }
        }
    } finally {
        // Runs even if building or reporting the diagnostic throws.
        onComplete(devices)
    }
}
