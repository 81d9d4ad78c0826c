/*
 * Holds an optional battery level and charging flag with the raw value map.
 */
package com.garvira.bluetoothsdk

data class BatteryStatusEvent(
    val level: Int?,
    val charging: Boolean?,
    val values: Map<String, Any>
)
