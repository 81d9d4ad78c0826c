package com.garvira.bluetoothsdk

import org.json.JSONObject

/** The software versions the glasses report, and the update they hold ready, if any. */
data class VersionInfoResult(
    val appVersion: String?,
    val buildNumber: String?,
    val besFirmwareVersion: String?,
    val mtkFirmwareVersion: String?,
    val updateVersion: String?,
) {
    internal companion object {
        fun from(json: JSONObject) = VersionInfoResult(
            json.text("appVersion"), json.text("buildNumber"), json.text("besFirmwareVersion"),
            json.text("mtkFirmwareVersion"), json.text("updateVersion"),
        )
    }
}

/** The glasses' answer to an OTA start; progress follows as "ota_status" messages. */
data class OtaStartAckEvent(
    val accepted: Boolean,
    val sessionId: String?,
    val message: String?,
)

internal fun JSONObject.text(key: String): String? = optString(key).takeIf { has(key) && !isNull(key) && it.isNotEmpty() }
