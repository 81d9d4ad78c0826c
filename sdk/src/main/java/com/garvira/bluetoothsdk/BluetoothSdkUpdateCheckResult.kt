package com.garvira.bluetoothsdk

import org.json.JSONObject

/**
 * Parsed reply from `POST /api/client/bluetooth-sdk/update-check`. See
 * `BluetoothSdkUpdateNotice.kt` for how it is used.
 */
data class BluetoothSdkUpdateCheckResult(
    val status: String,
    val channel: String,
    val latestVersion: String?,
    val minimumSupportedVersion: String?,
) {
    companion object {
        /** Returns null for any malformed reply so callers can simply stay quiet. */
        fun parse(body: String): BluetoothSdkUpdateCheckResult? {
            return try {
                // Invalid JSON or a non-object body throws and yields null.
                val json = JSONObject(body)
                BluetoothSdkUpdateCheckResult(
                    status = json.optString("status"),
                    channel = json.optString("channel"),
                    latestVersion = json.optNonBlankString("latestVersion"),
                    minimumSupportedVersion = json.optNonBlankString("minimumSupportedVersion"),
                )
            } catch (_: Exception) {
                null
            }
        }

        private fun JSONObject.optNonBlankString(key: String): String? {
            // Covers a missing key and JSON null. Without it, optString would turn null into the
            // text "null".
            if (isNull(key)) return null
            return optString(key).trim().takeIf { it.isNotEmpty() }
        }
    }
}
