package com.garvira.bluetoothsdk

/** One usage event from [BluetoothSdkUsageTracker]. */
data class AnalyticsEvent(
    val name: String,
    val properties: Map<String, Any>,
)
