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

/** The glasses' Wi-Fi link. */
sealed class WifiStatus {
    data class Connected(val ssid: String) : WifiStatus()

    object Disconnected : WifiStatus()

    internal companion object {
        fun from(json: JSONObject): WifiStatus = json.text("connectedSsid")?.let { Connected(it) } ?: Disconnected
    }
}

data class WifiScanResult(val ssid: String, val requiresPassword: Boolean, val signalLevel: Int)

/** Where the glasses' Wi-Fi stands after credentials were sent; [error] says why it did not join. */
data class WifiStatusEvent(val status: WifiStatus, val error: String?)

data class WifiForgetResult(val ssid: String, val forgotten: Boolean, val status: WifiStatus)

/** The glasses' answer to a settings change. */
data class SettingsAckEvent(val setting: String, val ok: Boolean, val message: String?)

data class GlassesMediaVolumeSetResult(val level: Int, val statusCode: String?)

/** The last media volume the glasses reported, null before any. */
data class GlassesMediaVolumeGetResult(val level: Int?, val maxLevel: Int)

/** The glasses' hotspot; its gallery server answers at [serverUrl] while it is on. */
data class HotspotStatusEvent(val enabled: Boolean, val ssid: String?, val password: String?, val serverUrl: String?)

enum class TouchGesture(val value: String) { SINGLE_TAP("single_tap"), DOUBLE_TAP("double_tap"), LONG_PRESS("long_press") }

/** quality: 0 low (640x480 at 15 fps), 1 medium (1280x720 at 30 fps), 2 high (1920x1080 at 30 fps). */
data class VideoRecordingRequest(val requestId: String, val save: Boolean, val captureAudio: Boolean, val quality: Int = 1)

data class VideoRecordingStatusEvent(val requestId: String, val status: String, val success: Boolean, val error: String?)

data class StreamStatusEvent(val streamId: String?, val state: String, val error: String?)

/** Where a stream goes and how; [streamId] names it in later status events. */
data class StreamRequest(val streamId: String, val url: String, val fps: Int = 30, val width: Int = 1280, val height: Int = 720, val captureAudio: Boolean = true)

/** How photos are taken when a request does not say. */
data class PhotoCaptureDefaults(val size: PhotoSize, val compress: String = "medium", val save: Boolean = false)

data class CameraStatusEvent(val status: String, val ready: Boolean, val error: String?)

/** A photo to take; the glasses upload it to [uploadUrl], or keep it in their storage when it is null. */
data class PhotoRequest(val requestId: String, val uploadUrl: String?, val size: PhotoSize = PhotoSize.MEDIUM, val save: Boolean = uploadUrl == null)

data class PhotoResult(val requestId: String, val success: Boolean, val fileSizeBytes: Long?, val transferMethod: String, val error: String?)
