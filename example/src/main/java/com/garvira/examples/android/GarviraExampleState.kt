/*
 * Holds an immutable snapshot of everything the example screens show, grouped by panel, along with
 * holder classes for photo and video preview details. Because the constructor is internal, only
 * code inside this module creates the state, and the defaults describe a fresh launch before any
 * saved settings are restored. The preview holders offer two factory forms each, one for each
 * upload source, and these fill the same fields the screens read.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.Device
import com.garvira.bluetoothsdk.HotspotStatusEvent
import com.garvira.bluetoothsdk.WifiScanResult
import com.garvira.bluetoothsdk.WifiStatus
import com.garvira.examples.android.screens.CameraCaptureMode

/** Everything the screens show; the controller replaces it with copies. */
data class GarviraExampleState internal constructor(
    val status: String = "Ready",
    val activeAction: String? = null,
    val events: List<ExampleEvent> = emptyList(),
    // Device
    val devices: List<Device> = emptyList(),
    val scanHint: String? = null,
    val scanning: Boolean = false,
    val selectedDeviceId: String? = null,
    val connectedDevice: Device? = null,
    val versions: GarviraLiveVersions? = null,
    val otaStatus: String? = null,
    // Camera
    internal val captureMode: CameraCaptureMode = CameraCaptureMode.PHOTO,
    val photoDestination: PhotoDestination = PhotoDestination.MACBOOK_SERVER,
    val webhookUrl: String = "",
    val cameraStatus: String = "Camera: idle",
    val photoStatus: String = "",
    val photoPreviewDetails: PhotoPreviewDetails = PhotoPreviewDetails(),
    val photoUrl: String? = null,
    val lastPhotoPreviewFileUri: String? = null,
    val recordingVideoId: String? = null,
    val videoPreviewDetails: VideoPreviewDetails = VideoPreviewDetails(),
    val videoUrl: String? = null,
    val videoPreviewPending: Boolean = false,
    val message: String? = null,
    // Stream
    val streamProtocol: String = "rtmp",
    val directPhoneWebRtc: Boolean = false,
    val streamTargetUrl: String = "",
    val streamFps: Int = 30,
    val streamCloudServerEnabled: Boolean = false,
    val streaming: Boolean = false,
    val streamUrl: String? = null,
    val previewUrl: String? = null,
    val streamStatus: String? = null,
    val streamLastEvent: String? = null,
    val localPreviewReady: Boolean = false,
    val localStreamStatus: String? = null,
    val streamPreviewReady: Boolean = false,
    val directStreamReceiverRunning: Boolean = false,
    // Wi-Fi, gallery, hotspot
    val wifiNetworks: List<WifiScanResult> = emptyList(),
    val wifiStatus: WifiStatus = WifiStatus.Disconnected,
    val wifiStatusText: String? = null,
    val galleryMode: Boolean = false,
    val hotspot: HotspotStatusEvent? = null,
    val galleryServerReachable: Boolean? = null,
    val galleryServerStatus: String? = null,
    // Audio and system
    internal val audioProfiles: List<AudioProfileStatus> = emptyList(),
    val phoneVolume: Int? = null,
    val glassesVolume: Int? = null,
    val audioPanelStatus: String = "",
    val micRecording: Boolean = false,
    val micPlaying: Boolean = false,
    val systemStatus: String? = null,
    val wifiAdbEnabled: Boolean = false,
)

/** What the photo preview shows; both upload forms of [copyForUpload] fill the same fields. */
data class PhotoPreviewDetails(
    val byteCount: Long? = null,
    val mimeType: String? = null,
    val url: String? = null,
    val requestId: String? = null,
    val sourceLabel: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val uploadedAt: String? = null,
) {
    // Builds a new object rather than a copy: the file URI fills url, uploadedAt stays null and no
    // earlier values survive.
    fun copyForUpload(
        byteCount: Long?, mimeType: String?, originalFileUri: String?, requestId: String?,
        sourceLabel: String?, width: Int?, height: Int?,
    ) = PhotoPreviewDetails(byteCount, mimeType, originalFileUri, requestId, sourceLabel, width, height)

    // For server uploads the Int byte count is widened to Long (2048 becomes 2048L), width and
    // height stay null and uploadedAt is set.
    fun copyForUpload(bytes: Int?, contentType: String?, sourceUrl: String?, requestId: String?, source: String?, uploadedAt: String?) =
        PhotoPreviewDetails(bytes?.toLong(), contentType, sourceUrl, requestId, source, uploadedAt = uploadedAt)
}

/** What the video preview shows; both forms of [copyForVideoUpload] fill the same fields. */
data class VideoPreviewDetails(
    val headline: String? = null,
    val byteCount: Long? = null,
    val contentType: String? = null,
    val mediaUrl: String? = null,
    val videoUrl: String? = null,
    val requestId: String? = null,
    val responseFormat: String? = null,
    val uploadedAt: String? = null,
) {
    /**
     * Always uses the headline "Video uploaded" and builds a new object, so no earlier values
     * carry over.
     */
    fun copyForVideoUpload(
        bytes: Int?, contentType: String?, mediaUrl: String?, videoUrl: String, requestId: String?,
        responseFormat: String, uploadedAt: String?,
    ) = VideoPreviewDetails("Video uploaded", bytes?.toLong(), contentType, mediaUrl, videoUrl, requestId, responseFormat, uploadedAt)

    /**
     * Unlike the other form this one uses copy, so it keeps the byte count, URLs and upload time
     * and replaces only the headline, request id and format.
     */
    fun copyForVideoUpload(headline: String, requestId: String?, responseFormat: String) =
        copy(headline = headline, requestId = requestId, responseFormat = responseFormat)
}
