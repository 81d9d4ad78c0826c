package com.garvira.bluetoothsdk

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's public entry. Creating it gives the SDK its Context and starts the update check.
 * Requests go to the connected glasses and return their answer; one the glasses leave unanswered
 * for [requestTimeoutMs] throws a [BluetoothSdkException] with code "request_timeout".
 */
class GarviraBluetoothSdk(
    context: Context,
    requestTimeoutMs: Long = DeviceManager.DEFAULT_REQUEST_TIMEOUT_MS,
) {
    companion object {
        private const val TAG = "GarviraBluetoothSdk"
        const val SURFACE = "android"
        const val DEFAULT_SCAN_MS = 10_000L
        const val MAX_MEDIA_VOLUME = 15
    }

    private val updateCheck: BluetoothSdkUpdateCheck
    private val manager = DeviceManager.getInstance()
    private val listeners = CopyOnWriteArrayList<Bridge.Listener>()
    private val bridgeListener = Bridge.Listener { type, body ->
        if (type == "discovered_device") manager.onDiscovered(body["model_name"] as String, body["device_name"] as String)
        listeners.forEach { it.onMessage(type, body) }
    }

    init {
        Bridge.init(context)
        Bridge.addListener(bridgeListener)
        manager.registerReceivers()
        manager.requestTimeoutMs = requestTimeoutMs
        updateCheck = BluetoothSdkUpdateCheck(context, SURFACE, BuildConfig.SDK_VERSION, onNotice = { banner, _ -> Log.w(TAG, banner) })
        updateCheck.start()
    }

    /** Every message the SDK sends its host: glasses events, state, analytics. */
    fun addListener(listener: Bridge.Listener) {
        listeners.add(listener)
    }

    /** Scans for [durationMs]; the callback gets the glasses found so far, and a diagnostic when none were. */
    fun startScan(callback: GarviraBluetoothScanCallback, durationMs: Long = DEFAULT_SCAN_MS) = manager.startScan(callback, durationMs)

    /** Connects glasses this phone is already paired with. */
    suspend fun connect(device: Device) = manager.connect(device)

    /** Bonds with the glasses, connects, and makes this phone their owner. */
    suspend fun pair(device: Device) = manager.pair(device)

    /** Makes the connected glasses forget this phone, and this phone forget them. */
    suspend fun unpair() = manager.unpair()

    suspend fun displayText(text: String) = manager.displayText(text)

    suspend fun clearDisplay() = manager.clearDisplay()

    suspend fun requestVersionInfo(): VersionInfoResult = manager.requestVersionInfo()

    /** The glasses' ack; progress and the finish follow as "ota_status" messages. */
    suspend fun startOtaUpdate(): OtaStartAckEvent = manager.startOtaUpdate()

    suspend fun requestWifiScan(): List<WifiScanResult> = manager.requestWifiScan()

    /** An open network takes an empty password. */
    suspend fun sendWifiCredentials(ssid: String, password: String): WifiStatusEvent = manager.sendWifiCredentials(ssid, password)

    suspend fun forgetWifiNetwork(ssid: String): WifiForgetResult = manager.forgetWifiNetwork(ssid)

    suspend fun setGalleryModeEnabled(enabled: Boolean): SettingsAckEvent = manager.setSetting("gallery_mode", enabled)

    suspend fun setTouchGestureDefaultBehaviorEnabled(gesture: TouchGesture, enabled: Boolean): SettingsAckEvent =
        manager.setSetting("gesture_${gesture.value}", enabled)

    /** Levels run from 0 to [MAX_MEDIA_VOLUME]. */
    suspend fun setGlassesMediaVolume(level: Int): GlassesMediaVolumeSetResult = manager.setGlassesMediaVolume(level)

    /** The last level the glasses reported; no request is sent. */
    fun getGlassesMediaVolume(): GlassesMediaVolumeGetResult = manager.getGlassesMediaVolume()

    suspend fun setHotspotState(enabled: Boolean): HotspotStatusEvent = manager.setHotspotState(enabled)

    /** Returns at once; the glasses' answer comes as a "wifi_adb_state" message. */
    fun invokeSetWifiAdbState(enabled: Boolean) = manager.invokeSetWifiAdbState(enabled)

    suspend fun requestPhoto(photo: PhotoRequest): PhotoResult = manager.requestPhoto(photo)

    suspend fun setPhotoCaptureDefaults(defaults: PhotoCaptureDefaults) = manager.setPhotoCaptureDefaults(defaults)

    suspend fun warmUpCamera(size: PhotoSize, exposureTimeNs: Long?, timeoutMs: Long): CameraStatusEvent =
        manager.warmUpCamera(size, exposureTimeNs, timeoutMs)

    suspend fun startVideoRecording(video: VideoRecordingRequest): VideoRecordingStatusEvent = manager.startVideoRecording(video)

    /** The glasses upload the clip to [uploadUrl]. */
    suspend fun stopVideoRecording(requestId: String, uploadUrl: String): VideoRecordingStatusEvent = manager.stopVideoRecording(requestId, uploadUrl)

    suspend fun startStream(stream: StreamRequest): StreamStatusEvent = manager.startStream(stream)

    suspend fun stopStream(): StreamStatusEvent = manager.stopStream()

    /** While on, the glasses' microphone PCM (16 kHz mono) arrives as "mic_audio" messages with "pcm". */
    suspend fun setMicEnabled(enabled: Boolean) = manager.setMicEnabled(enabled)

    /** The phone's connected Classic audio profiles, or null while some have not reported. */
    fun classicAudioProfiles() = manager.classicAudioProfiles()

    /** Disconnects, and stops the update banner's re-prints. */
    fun close() {
        Bridge.removeListener(bridgeListener)
        manager.disconnect()
        manager.unregisterReceivers()
        updateCheck.stop()
    }
}
