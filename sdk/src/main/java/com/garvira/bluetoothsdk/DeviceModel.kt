package com.garvira.bluetoothsdk

/**
 * Canonical glasses model identifier.
 *
 * `deviceType` is the display/model label of each model.
 */
enum class DeviceModel(val deviceType: String) {
    G1("Even Realities G1"),
    G2("Even Realities G2"),
    GARVIRA_LIVE("Garvira Live"),
    GARVIRA_NEX("Garvira Display"),
    MACH1("Garvira Mach1"),
    Z100("Vuzix Z100"),
    FRAME("Brilliant Frame"),
    NIMO("NIMO"),
    AR99("AR99"),
    SIMULATED("Simulated Glasses"),
    R1("Even Realities R1");

    companion object {
        /** Parse from a device_type string. Defaults to [GARVIRA_LIVE] for unknown values. */
        @JvmStatic
        fun fromDeviceType(deviceType: String?): DeviceModel {
            // Exact, case-sensitive label match; null, unknown or differently cased input all give
            // GARVIRA_LIVE, so this never fails.
            return values().firstOrNull { it.deviceType == deviceType } ?: GARVIRA_LIVE
        }
    }
}
