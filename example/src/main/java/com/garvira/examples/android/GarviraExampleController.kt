/*
 * Keeps one Compose-observable state object for the example app and runs each UI control as a
 * labelled coroutine on the shared scope. Each coroutine calls the glasses SDK and writes the
 * outcome back as a fresh copy of that state. SDK messages arrive through a listener registered at
 * construction and are dispatched by type into the same state and the event log. Photos, videos
 * and streams are requested from the glasses, then the app polls a media server over HTTP for the
 * upload or HLS preview; photos may instead go to a receiver on the phone or stay on the glasses.
 * Stream and webhook settings live in shared preferences, are restored in init and are saved after
 * each change.
 */
package com.garvira.examples.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.garvira.bluetoothsdk.Device
import com.garvira.bluetoothsdk.GarviraBluetoothSdk
import com.garvira.bluetoothsdk.PhotoCaptureDefaults
import com.garvira.bluetoothsdk.PhotoRequest
import com.garvira.bluetoothsdk.PhotoSize
import com.garvira.bluetoothsdk.StreamRequest
import com.garvira.bluetoothsdk.TouchGesture
import com.garvira.bluetoothsdk.WifiStatus
import com.garvira.bluetoothsdk.hotspot.ScopedSoftApNetwork
import com.garvira.bluetoothsdk.sgcs.ClassicAudioProfile
import com.garvira.examples.android.media.DirectWhipReceiver
import com.garvira.examples.android.media.PhoneUploadReceiver
import com.garvira.examples.android.media.PhotoUpload
import com.garvira.examples.android.screens.CameraCaptureMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Holds the app's state and runs each control's action against the SDK. */
class GarviraExampleController(
    val appContext: Context,
    val garviraBluetoothSdk: GarviraBluetoothSdk,
    internal val scope: CoroutineScope,
) {
    /**
     * Updates always assign a new copy rather than changing fields in place, so Compose readers of
     * this property see every change.
     */
    var state by mutableStateOf(GarviraExampleState())
    /**
     * Insertion-ordered map from action id to label; ids come from the ever-increasing
     * nextActionId, so entries stay in launch order.
     */
    val activeActions = LinkedHashMap<Long, String>()
    private var nextActionId = 0L
    /**
     * The photo request that uploads and timeouts must match; the phone-upload timer reports only
     * while this still equals its own id, so a newer request silences an older timer.
     */
    var activePhotoRequestId: String? = null
    /**
     * Cancelled before each new phone-upload request, so at most one photo timeout is pending.
     */
    var directPhotoTimeoutJob: Job? = null
    /**
     * Set by each stream start and cleared by stop; preview polling and health loops keep running
     * only while it equals the id they were started with.
     */
    var activeStreamId: String? = null
    /**
     * Raised before a restart is launched, so further configuration edits made during the restart
     * still update state and preferences but queue no second restart.
     */
    var streamConfigurationChangeInProgress = false
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    init {
        // Each SDK callback is re-posted as a coroutine on scope, so onSdkMessage runs there
        // instead of inside the listener call.
        garviraBluetoothSdk.addListener { type, values -> scope.launch { onSdkMessage(type, values) } }
        restoreSettings()
    }

    fun addEvent(tag: String, text: String) {
        // Newest event goes first; take keeps at most MAX_EVENTS (200), so the 201st event drops
        // the oldest one.
        state = state.copy(events = (listOf(ExampleEvent(clock.format(Date()), tag, text)) + state.events).take(MAX_EVENTS))
    }

    /** Runs one control's action; the busy indicator shows its label until it ends. */
    internal fun launchAction(label: String, action: suspend () -> Unit) {
        // Pre-increment makes the first id 1; ids are unique, so two running actions with the same
        // label stay separate entries.
        val id = ++nextActionId
        activeActions[id] = label
        // The busy indicator shows the most recently launched label, even while earlier actions
        // are still running.
        state = state.copy(activeAction = label)
        scope.launch { runAction(action, label, id) }
    }

    /**
     * Throws inside the calling action when nothing is selected or the selected id is absent from
     * the current scan list.
     */
    private fun selectedDevice(): Device =
        state.devices.firstOrNull { it.id == state.selectedDeviceId } ?: error("Select glasses from the scan first")

    fun selectDevice(id: String) {
        state = state.copy(selectedDeviceId = id)
    }

    fun startScan() {
        // Clearing the list means an earlier selection stops resolving until the new scan finds
        // that device again.
        state = state.copy(devices = emptyList(), scanHint = "Scanning…")
        launchAction("Scan") { garviraBluetoothSdk.startScan(ScanResultCallback(this)) }
    }

    fun connect() = launchAction("Connect") {
        val device = selectedDevice()
        garviraBluetoothSdk.connect(device)
        // Reached only when connect returns without throwing, so a failed connect leaves
        // connectedDevice unchanged.
        connected(device, "connected")
    }

    fun pair() = launchAction("Pair") {
        val device = selectedDevice()
        garviraBluetoothSdk.pair(device)
        connected(device, "paired")
    }

    private fun connected(device: Device, how: String) {
        state = state.copy(connectedDevice = device)
        addEvent("BLE", "$how ${device.name}")
    }

    fun unpair() = launchAction("Unpair") {
        // Captured before the state is cleared so the event can still name the glasses; with no
        // device the name is empty.
        val device = state.connectedDevice
        garviraBluetoothSdk.unpair()
        // Versions and OTA status describe the glasses that were just unpaired, so they are
        // cleared along with the connection.
        state = state.copy(connectedDevice = null, versions = null, otaStatus = null)
        addEvent("BLE", "unpaired ${device?.name.orEmpty()}")
    }

    fun displayHello() = launchAction("Display Hello") {
        garviraBluetoothSdk.displayText("Hello")
        addEvent("TX", "display text Hello")
    }

    fun clearDisplay() = launchAction("Clear Display") {
        garviraBluetoothSdk.clearDisplay()
        addEvent("TX", "clear display")
    }

    fun checkForOtaUpdate() = launchAction("Check for OTA update") {
        val info = RefreshGarviraLiveVersionPayload(this)()
        val versions = GarviraLiveVersions(info.appVersion, info.besFirmwareVersion, info.mtkFirmwareVersion)
        // A null updateVersion means nothing is offered and is shown as "Up to date".
        val verdict = info.updateVersion?.let { "Update $it available" } ?: "Up to date"
        state = state.copy(versions = versions, otaStatus = verdict)
        addEvent("LIVE", "versions app=${versions.appVersion} bes=${versions.besFirmwareVersion} mtk=${versions.mtkFirmwareVersion}; $verdict")
    }

    fun startOtaUpdate() = launchAction("Start OTA update") {
        val ack = startOtaUpdateCall()
        // A refused start throws the glasses' message, or a fallback message, and leaves otaStatus
        // unchanged.
        if (!ack.accepted) error(ack.message ?: "The glasses did not start the update")
        state = state.copy(otaStatus = "OTA started")
        addEvent("LIVE", "OTA started ${ack.sessionId.orEmpty()}")
    }

    /** Opens a photo in the phone's viewer: the server's URL as it is, a received file through the app's FileProvider. */
    fun openPhoto(uri: String) {
        val photo = Uri.parse(uri).let {
            // A file URI is turned into a content URI under the authority "<package>.files" so the
            // viewer can read it through the read grant; http and other schemes pass through
            // unchanged.
            if (it.scheme == "file") FileProvider.getUriForFile(appContext, "${appContext.packageName}.files", File(it.path!!)) else it
        }
        // NEW_TASK is required because the activity is started from a Context that is not an
        // Activity.
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun openBluetoothSettings() = openSettings(Settings.ACTION_BLUETOOTH_SETTINGS)

    fun openWifiSettings() = openSettings(Settings.ACTION_WIFI_SETTINGS)

    private fun openSettings(action: String) {
        appContext.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Logs only the last segment of the action, for example WIFI_SETTINGS from
        // android.settings.WIFI_SETTINGS.
        addEvent("APP", "opened ${action.substringAfterLast('.')}")
    }

    internal fun copyToClipboard(label: String, text: String?) {
        // Null or empty text only sets a status; the clipboard is untouched. The message mentions
        // the hotspot because the callers pass hotspot fields.
        if (text.isNullOrEmpty()) {
            state = state.copy(status = "Nothing to copy: turn the hotspot on first")
            return
        }
        (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        state = state.copy(status = "Copied $label")
    }

    private fun onSdkMessage(type: String, values: Map<String, Any?>) {
        when (type) {
            "ota_status" -> {
                // For status s and progress 40 the text is "OTA s 40%"; a missing key prints as
                // "null".
                val text = "OTA ${values["status"]} ${values["progress"]}%"
                state = state.copy(otaStatus = text)
                addEvent("LIVE", text)
            }
            "analytics" -> addEvent("SDK", values["name"].toString())
            "pairing_state_changed" -> addEvent("BLE", "pairing state ${(values["state"] as? Map<*, *>)?.get("state")}")
            "current_state" -> {
                val glasses = values["glasses"] as? Map<*, *>
                // Logged only on a change from connected to disconnected; repeated disconnected
                // reports with no device are ignored.
                if (glasses?.get("connectionState") == "disconnected" && state.connectedDevice != null) {
                    state = state.copy(connectedDevice = null)
                    addEvent("BLE", "glasses disconnected")
                }
            }
            "stream_status" -> {
                // streamLastEvent keeps the raw state string, or null when the message has none.
                state = state.copy(streamStatus = "Stream ${values["state"]}", streamLastEvent = values["state"]?.toString())
                // trim drops the trailing space left when there is no error.
                addEvent("LIVE", "stream ${values["state"]} ${values["error"] ?: ""}".trim())
            }
            "mic_audio" -> if (state.micRecording) synchronized(micPcm) { micPcm.write(values["pcm"] as ByteArray) }
            "wifi_adb_state" -> {
                // The status shows the address if present, otherwise the error, otherwise "off".
                state = state.copy(wifiAdbEnabled = values["enabled"] == true, systemStatus = "Wi-Fi ADB ${values["address"] ?: values["error"] ?: "off"}")
                addEvent("LIVE", "wifi adb ${values["enabled"]}")
            }
        }
    }

    // ---- Camera: photos, video, webhook ----

    private val prefs get() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var phoneReceiver: PhoneUploadReceiver? = null
    private var requestCounter = 0

    private fun restoreSettings() {
        // Missing keys come back as null and fall back to rtmp, empty URLs, 30 fps and the cloud
        // server off.
        val saved = PersistedCloudUrls(prefs.getString("streamProtocol", null), prefs.getString("streamUrl", null), prefs.getString("webhookUrl", null))
        state = state.copy(
            streamProtocol = saved.streamProtocol ?: "rtmp",
            streamTargetUrl = saved.streamUrl.orEmpty(),
            webhookUrl = saved.webhookUrl.orEmpty(),
            streamFps = prefs.getInt("streamFps", 30),
            streamCloudServerEnabled = prefs.getBoolean("streamCloudServer", false),
        )
    }

    private fun saveSettings() {
        val urls = PersistedCloudUrls(state.streamProtocol, state.streamTargetUrl, state.webhookUrl)
        // apply writes the preferences in the background without blocking the caller.
        prefs.edit().putString("streamProtocol", urls.streamProtocol).putString("streamUrl", urls.streamUrl)
            .putString("webhookUrl", urls.webhookUrl).putInt("streamFps", state.streamFps)
            .putBoolean("streamCloudServer", state.streamCloudServerEnabled).apply()
    }

    /**
     * For example "photo_<millis>_3"; the counter keeps ids distinct even within one millisecond.
     */
    private fun nextRequestId(kind: String) = "${kind}_${System.currentTimeMillis()}_${++requestCounter}"

    fun setWebhookUrl(url: String) {
        state = state.copy(webhookUrl = url.trim())
        saveSettings()
    }

    internal fun setCaptureMode(mode: CameraCaptureMode) {
        state = state.copy(captureMode = mode)
    }

    fun setPhotoDestination(destination: PhotoDestination) {
        state = state.copy(photoDestination = destination)
        // Uploads travel over the glasses' Wi-Fi, which their hotspot takes over.
        if (destination != PhotoDestination.GLASSES_STORAGE && state.hotspot?.enabled == true) {
            launchAction("Hotspot off") {
                setPhotoDestinationHotspotOff()
                state = state.copy(hotspot = null)
            }
        }
    }

    private fun webhookBase(): String {
        val url = state.webhookUrl.ifBlank { error("Set the media server URL first") }
        return Uri.parse(url).let { "${it.scheme}://${it.encodedAuthority}" }
    }

    fun takePhoto(size: PhotoSize) = launchAction("Take photo") {
        val requestId = nextRequestId("photo")
        // Set before the branch so the timeout and upload handlers in every destination can match
        // it.
        activePhotoRequestId = requestId
        when (state.photoDestination) {
            PhotoDestination.MACBOOK_SERVER -> {
                // Computed before the request so a blank server URL fails before anything is sent
                // to the glasses.
                val base = webhookBase()
                garviraBluetoothSdk.requestPhoto(PhotoRequest(requestId, state.webhookUrl, size))
                state = state.copy(cameraStatus = "Camera: photo $requestId requested")
                // Polling runs in its own coroutine, so the action ends once the request is sent.
                scope.launch { pollPhotoPreview(base, requestId) }
            }
            PhotoDestination.THIS_PHONE -> {
                // One receiver is created lazily and reused for later photos; its handler and
                // server-event callback both receive this controller.
                val receiver = phoneReceiver ?: PhoneUploadReceiver(appContext.cacheDir, PhotoUploadHandler(this)) {
                    scope.launch { forwardPhotoUploadServerEvent(this@GarviraExampleController, it) }
                }.also { phoneReceiver = it }
                directPhotoTimeoutJob?.cancel()
                // The timer starts before requestPhoto, so its 30 s (PHOTO_TIMEOUT_MS) includes
                // the time the request itself takes.
                directPhotoTimeoutJob = scope.launch {
                    delay(PHOTO_TIMEOUT_MS)
                    // Reports only if no newer request replaced this one and nothing has cleared
                    // the id first.
                    if (activePhotoRequestId == requestId) {
                        activePhotoRequestId = null
                        state = state.copy(photoStatus = "Camera: timed out waiting for phone upload $requestId")
                    }
                }
                garviraBluetoothSdk.requestPhoto(PhotoRequest(requestId, receiver.uploadUrl(appContext, requestId), size))
                state = state.copy(photoStatus = "Camera: waiting for phone upload $requestId")
            }
            PhotoDestination.GLASSES_STORAGE -> {
                // With save = true and no URL the glasses keep the photo; the result is awaited
                // here, so the request id is cleared at once. A null size is shown as 0.
                val result = garviraBluetoothSdk.requestPhoto(PhotoRequest(requestId, null, size, save = true))
                activePhotoRequestId = null
                state = state.copy(photoStatus = "Camera: saved on glasses (${result.fileSizeBytes ?: 0} bytes)")
            }
        }
    }

    fun handleDirectPhotoUpload(upload: PhotoUpload) {
        scope.launch { applyDirectPhotoUpload(upload, this@GarviraExampleController) }
    }

    private suspend fun pollPhotoPreview(base: String, requestId: String) = pollUpload(
        base, requestId, PollPhotoPreviewWaitingForServer(this)::invoke, PollPhotoPreviewWaitingForUpload(this, requestId)::invoke,
        PollPhotoPreviewTimedOut(this)::invoke,
    ) {
        // optInt and optString default missing fields to 0 and "", while getString throws if "url"
        // is missing.
        PollPhotoPreviewLoaded(this, it.optInt("bytes"), it.optString("contentType"), it.getString("url"), it.optString("requestId"), it.optString("uploadedAt"))()
    }

    /** Polls the media server for the request's upload until it arrives or the poll times out. */
    private suspend fun pollUpload(
        base: String, requestId: String, waitingForServer: () -> Unit, waitingForUpload: () -> Unit,
        timedOut: () -> Unit, loaded: (JSONObject) -> Unit,
    ) {
        // Up to POLL_TRIES (10) GETs with 1 s pauses between them; each GET may also take up to
        // its 3 s connect and read timeouts.
        repeat(POLL_TRIES) {
            // Any exception, such as an unreachable server or a malformed URL, becomes null and
            // counts as waiting for the server.
            val answer = runCatching { httpGet("$base/uploads/latest?requestId=${Uri.encode(requestId)}") }.getOrNull()
            when (answer?.first) {
                null -> waitingForServer()
                // A 200 ends the poll at once with the parsed body; any other status counts as
                // waiting for the upload and is retried.
                HttpURLConnection.HTTP_OK -> return loaded(JSONObject(answer.second))
                else -> waitingForUpload()
            }
            delay(POLL_INTERVAL_MS)
        }
        // Reached only when no try returned 200.
        timedOut()
    }

    /** The status code and body of a GET; throws when the server cannot be reached. */
    private suspend fun httpGet(url: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            val code = connection.responseCode
            // responseCode performs the request. Codes of 400 and above read errorStream, which
            // may be null, so the body can be empty.
            code to ((if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }).orEmpty()
        } finally {
            // Disconnects in finally, even when reading the body throws.
            connection.disconnect()
        }
    }

    fun warmUpCamera(size: PhotoSize) = launchAction("Warm up camera") {
        val event = warmUpCameraStatus(size, null)
        // For example "Camera: <status> (ready)" when the glasses report ready.
        state = state.copy(cameraStatus = "Camera: ${event.status}${if (event.ready) " (ready)" else ""}")
    }

    fun applyPhotoCaptureDefaults(size: PhotoSize) = launchAction("Photo defaults") {
        syncPhotoCaptureDefaults(PhotoCaptureDefaults(size))
        state = state.copy(cameraStatus = "Camera: photos default to ${size.value}")
    }

    fun startVideo() = launchAction("Start video") {
        val requestId = nextRequestId("video")
        val event = startVideoRecordingStatus(requestId)
        // On failure the error text is thrown, or the status if there is none; recordingVideoId is
        // set only on success.
        if (!event.success) error(event.error ?: event.status)
        state = state.copy(recordingVideoId = requestId, cameraStatus = "Camera: recording $requestId")
    }

    fun stopVideo() = launchAction("Stop video") {
        val requestId = state.recordingVideoId ?: error("No video is recording")
        // Checked before stopping, so a blank server URL fails while the recording is still
        // running.
        val base = webhookBase()
        val event = stopVideoRecordingStatus(requestId, state.webhookUrl)
        if (!event.success) error(event.error ?: event.status)
        // videoPreviewPending stays true until the loaded callback below clears it.
        state = state.copy(recordingVideoId = null, videoPreviewPending = true, cameraStatus = "Camera: uploading $requestId")
        scope.launch { pollVideoPreview(base, requestId) }
    }

    private suspend fun pollVideoPreview(base: String, requestId: String) = pollUpload(
        base, requestId, PollVideoPreviewWaitingForServer(this)::invoke, PollVideoPreviewWaitingForUpload(this, requestId)::invoke,
        PollVideoPreviewTimedOut(this, requestId)::invoke,
    ) {
        PollVideoPreviewLoaded(
            this, it.optInt("bytes"), it.optString("contentType"), it.optString("mediaUrl"), it.getString("url"),
            it.optString("requestId"), it.optString("uploadedAt"),
        )()
        // Cleared only on the loaded path, after the preview details are applied.
        state = state.copy(videoPreviewPending = false)
    }

    fun testWebhookUrl() = launchAction("Test webhook") { testWebhook(state.webhookUrl) }

    suspend fun checkWebhookReachable(url: String): WebhookReachability = probeWebhookHealth(url)

    /**
     * Falls back to the class's simple name when the exception has no message, for example
     * "SocketTimeoutException".
     */
    fun webhookReachabilityErrorMessage(e: Exception): String = e.message ?: e.javaClass.simpleName

    // ---- Stream ----

    private var whipReceiver: DirectWhipReceiver? = null

    fun setStreamUrl(url: String) = changeStreamConfiguration { copy(streamTargetUrl = url.trim()) }

    fun setStreamFps(fps: Int) = changeStreamConfiguration { copy(streamFps = fps) }

    fun setStreamCloudServerEnabled(enabled: Boolean) = changeStreamConfiguration { copy(streamCloudServerEnabled = enabled) }

    fun setStreamProtocol(protocol: String) = changeStreamConfiguration { copy(streamProtocol = protocol) }

    fun setDirectPhoneWebRtc(enabled: Boolean) = changeStreamConfiguration { copy(directPhoneWebRtc = enabled) }

    /** Saves the change; a running stream restarts with it. */
    private fun changeStreamConfiguration(change: GarviraExampleState.() -> GarviraExampleState) {
        state = state.change()
        saveSettings()
        // Stops here when nothing is streaming or a restart is already pending; the edit is still
        // saved.
        if (!state.streaming || streamConfigurationChangeInProgress) return
        streamConfigurationChangeInProgress = true
        launchAction("Restart stream") {
            runStreamConfigurationChange {
                // Stop comes first; startStreamNow then makes a new stream id and reads the
                // changed settings.
                stopStreamStatus()
                startStreamNow()
            }
        }
    }

    fun isDirectPhoneWebRtcSelected(): Boolean = state.directPhoneWebRtc

    fun startStream() = launchAction("Start stream") { startStreamNow() }

    private suspend fun startStreamNow() {
        val streamId = nextRequestId("stream")
        activeStreamId = streamId
        // Direct phone WebRTC overrides the chosen protocol.
        val protocol = if (isDirectPhoneWebRtcSelected()) "webrtc" else state.streamProtocol
        val url = if (isDirectPhoneWebRtcSelected()) {
            // The receiver is created once and reused; each callback posts its work onto scope.
            val receiver = whipReceiver ?: DirectWhipReceiver(
                onProxyLine = { line -> scope.launch { forwardDirectWhipProxy(this@GarviraExampleController, line) } },
                onReceiverLine = { line -> scope.launch { recordDirectWhipReceiver(this@GarviraExampleController, line) } },
                onIncomingVideo = { scope.launch { if (state.directStreamReceiverRunning) state = state.copy(streamPreviewReady = true) } },
            ).also { whipReceiver = it }
            // Resets preview readiness for the new stream before its URL is handed to the glasses.
            state = state.copy(directStreamReceiverRunning = true, streamPreviewReady = false)
            receiver.whipUrl(appContext)
        } else {
            // A blank target URL throws before anything is sent.
            state.streamTargetUrl.ifBlank { error("Set the stream URL first") }
        }
        val event = garviraBluetoothSdk.startStream(StreamRequest(streamId, url, state.streamFps))
        // A reported error throws, so streaming is not set to true.
        event.error?.let { error(it) }
        state = state.copy(streaming = true, streamUrl = url, streamStatus = "Stream ${event.state}", localPreviewReady = false)
        addEvent("LIVE", "stream $streamId started to $url")
        // The local preview is used only when neither the cloud server nor direct phone WebRTC is
        // selected.
        if (!state.streamCloudServerEnabled && !isDirectPhoneWebRtcSelected()) {
            state = state.copy(localStreamStatus = localSetupMessage(protocol, url))
            scope.launch { awaitLocalPreview(streamId, protocol, url) }
        }
    }

    /**
     * Any protocol other than rtmp or srt, webrtc included, gets the WebRTC setup message.
     */
    private fun localSetupMessage(protocol: String, url: String) = when (protocol) {
        "rtmp" -> localRtmpSetupMessageRef(url)
        "srt" -> localSrtSetupMessageRef(url)
        else -> localWebrtcSetupMessageRef(url)
    }

    /** The media server's HLS playlist for the stream's path (SRT names it in its stream id), where its preview plays once live. */
    private fun previewUrlFor(url: String): String {
        val uri = Uri.parse(url)
        val path = uri.getQueryParameter("streamid")?.substringAfter(':') ?: uri.path.orEmpty()
        return "${webhookBase()}/${path.trim('/').removeSuffix("/whip")}/index.m3u8"
    }

    /**
     * Any failure to reach the playlist counts as not live.
     */
    private suspend fun previewLive(previewUrl: String): Boolean =
        runCatching { httpGet(previewUrl).first == HttpURLConnection.HTTP_OK }.getOrDefault(false)

    private suspend fun awaitLocalPreview(streamId: String, protocol: String, url: String) {
        // Without a server URL the poll is skipped and the stream is reported not ready.
        val preview = runCatching { previewUrlFor(url) }.getOrNull()
        if (preview != null) {
            state = state.copy(previewUrl = preview)
            repeat(POLL_TRIES) {
                // The first 200 hands over to the readiness check and ends this poll.
                if (previewLive(preview)) return previewReadinessCheck(streamId, protocol, url)
                delay(POLL_INTERVAL_MS)
            }
        }
        reportPreviewNotReady(streamId, protocol)
        // The status is overwritten only if this stream is still the active one.
        if (activeStreamId == streamId) state = state.copy(localStreamStatus = reachabilityMessage(protocol, url))
    }

    fun startPreviewHealthPoll(url: String, protocol: String, id: String) {
        val preview = runCatching { previewUrlFor(url) }.getOrNull() ?: return
        scope.launch {
            // lastReady is shared across loop passes so each check can compare with the previous
            // result; it starts as true.
            val lastReady = Ref.BooleanRef().apply { element = true }
            // The loop ends after activeStreamId changes, but a check whose delay has already
            // finished still runs once.
            while (activeStreamId == id) {
                delay(HEALTH_INTERVAL_MS)
                previewHealthCheck(id, previewLive(preview), lastReady, protocol)
            }
        }
    }

    fun stopStream() = launchAction("Stop stream") {
        val event = stopStreamStatus()
        // Clearing the id ends the preview and health loops for this stream.
        activeStreamId = null
        state = state.copy(streaming = false, streamStatus = "Stream ${event.state}", localPreviewReady = false)
        addEvent("LIVE", "stream stopped")
        // The delayed clear is scheduled only when the direct phone receiver is running.
        if (state.directStreamReceiverRunning) scope.launch { clearStreamAfterDelay() }
    }

    fun stopDirectPhoneStreamReceiver(message: String) {
        whipReceiver?.stop()
        // Dropped so the next direct stream creates a new receiver.
        whipReceiver = null
        state = state.copy(directStreamReceiverRunning = false, streamPreviewReady = false)
        addEvent("GST", message)
    }

    // ---- Wi-Fi, gallery, hotspot ----

    fun scanWifiNetworks() = launchAction("Scan Wi-Fi") {
        val networks = requestWifiScanNetworks()
        state = state.copy(wifiNetworks = networks)
        addEvent("LIVE", "wifi networks: ${networks.joinToString { it.ssid }}")
    }

    fun sendWifiCredentials(ssid: String, password: String) = launchAction("Send Wi-Fi credentials") {
        val network = state.wifiNetworks.firstOrNull { it.ssid == ssid }
        // The password flag comes from the scan when the SSID is known; otherwise a non-empty
        // password implies one is needed.
        val event = sendWifiCredentialsStatus(ssid, network?.requiresPassword ?: password.isNotEmpty(), password)
        state = state.copy(wifiStatus = event.status, wifiStatusText = event.error?.let { "Wi-Fi: $it" } ?: "Wi-Fi: connected to $ssid")
        // State is updated before the throw, so the Wi-Fi status shows the failure while the
        // action reports it.
        event.error?.let { error("$ssid: $it") }
    }

    fun forgetCurrentWifiNetwork() = launchAction("Forget network") {
        // Works only from a Connected status; any other status throws.
        val wifi = state.wifiStatus as? WifiStatus.Connected ?: error("The glasses are not on Wi-Fi")
        val result = forgetCurrentWifiNetworkResult(this, wifi)
        state = state.copy(wifiStatus = result.status, wifiStatusText = "Wi-Fi: forgot ${result.ssid}")
    }

    fun setGalleryMode(enabled: Boolean) = launchAction("Gallery mode") {
        val ack = setGalleryModeEnabledAck(enabled)
        // On refusal galleryMode keeps its previous value.
        if (!ack.ok) error(ack.message ?: "The glasses refused gallery mode")
        state = state.copy(galleryMode = enabled)
    }

    fun setHotspot(enabled: Boolean) = launchAction(if (enabled) "Hotspot on" else "Hotspot off") {
        val event = toggleHotspotStatus(enabled)
        // takeIf keeps the event only when the hotspot is on, so turning it off clears it; gallery
        // check results are reset because they describe the earlier link.
        state = state.copy(hotspot = event.takeIf { it.enabled }, galleryServerReachable = null, galleryServerStatus = null)
        addEvent("LIVE", "hotspot ${if (event.enabled) "on ${event.ssid}" else "off"}")
    }

    fun copyGalleryServerUrl() = copyToClipboard("gallery server URL", state.hotspot?.serverUrl)

    fun copyGalleryHotspotPassword() = copyToClipboard("hotspot password", state.hotspot?.password)

    /**
     * Created on the first join and reused for later joins.
     */
    private var hotspotNetwork: ScopedSoftApNetwork? = null
    /**
     * Each gallery open bumps this. The loss listener captures its own value, so reports from an
     * earlier join are ignored.
     */
    private var hotspotGeneration = 0

    fun openGalleryServer() = launchAction("Open gallery server") {
        val hotspot = state.hotspot ?: error("Turn the hotspot on first")
        // A missing SSID or password becomes empty, while a missing server URL throws.
        val pending = PendingHotspotConnection(hotspot.ssid.orEmpty(), hotspot.password.orEmpty(), hotspot.serverUrl ?: error("The glasses gave no server URL"))
        val generation = ++hotspotGeneration
        val network = hotspotNetwork ?: ScopedSoftApNetwork(appContext).also { hotspotNetwork = it }
        network.listener = ScopedSoftApNetwork.Listener { scope.launch { reportGlassesHotspotConnectionLost(this@GarviraExampleController, generation) } }
        // The blocking join runs on the IO dispatcher and waits up to HOTSPOT_JOIN_TIMEOUT_MS (15
        // s).
        val joined = withContext(Dispatchers.IO) { network.join(pending.ssid, pending.password, HOTSPOT_JOIN_TIMEOUT_MS) }
        (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).bindProcessToNetwork(joined)
        addEvent("LIVE", "joined ${pending.ssid} as ${network.localIpv4}")
        applyGalleryServerCheck(this, pending.baseUrl)
    }

    internal suspend fun checkGalleryServerReachability(baseUrl: String): GalleryServerCheck = try {
        val code = httpGet(baseUrl).first
        // Any 2xx counts as reachable; other codes are reported with their number.
        if (code in 200..299) {
            GalleryServerCheck(true, "Gallery server answers at $baseUrl", "LIVE", "gallery server reachable $baseUrl")
        } else {
            GalleryServerCheck(false, "Gallery server returned HTTP $code", "TX", "gallery server HTTP $code")
        }
    } catch (e: IOException) {
        // IOException, including the 3 s timeouts in httpGet, counts as unreachable; other
        // exceptions propagate.
        GalleryServerCheck(false, "Gallery server not answering: ${e.message}", "TX", "gallery server unreachable $baseUrl")
    }

    fun handleGlassesHotspotConnectionLost(generation: Int) {
        // Ignores loss reports from a join that a newer open has replaced.
        if (generation != hotspotGeneration) return
        state = state.copy(galleryServerReachable = false, galleryServerStatus = "Hotspot link lost")
        addEvent("TX", "glasses hotspot link lost")
    }

    // ---- Audio ----

    private val micPcm = ByteArrayOutputStream()
    private var micPlayer: MediaPlayer? = null

    fun refreshAudioRoute() {
        val connected = garviraBluetoothSdk.classicAudioProfiles()
        // Lists every known profile with its connected flag; a null profile list marks all of them
        // as disconnected.
        state = state.copy(audioProfiles = ClassicAudioProfile.entries.map { AudioProfileStatus(it.label, connected?.contains(it) == true) })
        refreshAudioSystemState()
        addEvent("APP", "audio route ${state.audioProfiles.joinToString { "${it.label}=${it.connected}" }}")
    }

    fun refreshAudioSystemState() {
        val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        state = state.copy(phoneVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    fun refreshGlassesMediaVolume() {
        val result = RefreshGlassesMediaVolumeResult(this)()
        // A null level is shown as "unknown".
        state = state.copy(glassesVolume = result.level, audioPanelStatus = "Glasses volume: ${result.level ?: "unknown"} / ${result.maxLevel}")
    }

    fun changeGlassesMediaVolume(level: Int) {
        // Clamped to 0..MAX_MEDIA_VOLUME, so negative levels become 0.
        scope.launch { setGlassesMediaVolume(level.coerceIn(0, GarviraBluetoothSdk.MAX_MEDIA_VOLUME)) }
    }

    fun startMicRecording() = launchAction("Record mic") {
        stopMicPlayback()
        // Playback is stopped and the buffer emptied before the mic is enabled, so each recording
        // starts empty.
        synchronized(micPcm) { micPcm.reset() }
        garviraBluetoothSdk.setMicEnabled(true)
        state = state.copy(micRecording = true, audioPanelStatus = "Recording the glasses' mic")
    }

    /** Stops the mic and plays what it recorded. */
    fun stopMicRecording() = launchAction("Play recording") {
        garviraBluetoothSdk.setMicEnabled(false)
        // After this flag turns false, mic chunks that arrive late are dropped in onSdkMessage.
        state = state.copy(micRecording = false)
        val pcm = synchronized(micPcm) { micPcm.toByteArray() }
        // Overwrites the same cache file on each recording.
        val wav = File(appContext.cacheDir, "mic.wav").apply { writeBytes(wavHeader(pcm.size) + pcm) }
        micPlayer = MediaPlayer().apply {
            setOnCompletionListener { stopMicPlaybackOnFinish() }
            setOnErrorListener { _, what, extra ->
                logMicPlaybackFailure(what, extra)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setDataSource(wav.path)
            prepare()
            start()
        }
        // 16 000 samples/s × 2 bytes gives 32 bytes per ms, so 64 000 bytes shows as 2000 ms.
        state = state.copy(micPlaying = true, audioPanelStatus = "Playing ${pcm.size / 32} ms from the glasses' mic")
    }

    fun stopMicPlayback() {
        // Released and nulled so the next recording creates a new player.
        micPlayer?.release()
        micPlayer = null
        state = state.copy(micPlaying = false)
    }

    // ---- System ----

    fun requestVersionInfo() = launchAction("Version info") {
        val info = garviraBluetoothSdk.requestVersionInfo()
        state = state.copy(systemStatus = "App ${info.appVersion}, build ${info.buildNumber}, BES ${info.besFirmwareVersion}, MTK ${info.mtkFirmwareVersion}")
    }

    fun setTouchGesture(gesture: TouchGesture, enabled: Boolean) = launchAction("Touch gesture") {
        val ack = setTouchGestureAck(gesture, enabled)
        if (!ack.ok) error(ack.message ?: "The glasses refused ${gesture.value}")
        state = state.copy(systemStatus = "${gesture.value} default ${if (enabled) "on" else "off"}")
    }

    fun setWifiAdb(enabled: Boolean) {
        // Runs outside launchAction; the result arrives later as a wifi_adb_state message.
        setWifiAdbStateCall(enabled)
        addEvent("TX", "wifi adb ${if (enabled) "on" else "off"} requested")
    }

    companion object {
        const val MAX_EVENTS = 200
        const val PREFS = "garvira_example"
        /**
         * 10 tries 1 s apart give about 10 s of polling, not counting request time.
         */
        const val POLL_TRIES = 10
        const val POLL_INTERVAL_MS = 1_000L
        const val HEALTH_INTERVAL_MS = 2_000L
        const val PHOTO_TIMEOUT_MS = 30_000L
        const val HOTSPOT_JOIN_TIMEOUT_MS = 15_000L

        /** A 44-byte WAV header for 16 kHz mono PCM16. */
        fun wavHeader(pcmBytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 + data bytes, so 64 000 bytes of PCM gives 64 036.
            put("RIFF".toByteArray()); putInt(36 + pcmBytes); put("WAVEfmt ".toByteArray()); putInt(16)
            // Format 1 is PCM with 1 channel at 16 000 Hz; the byte rate is 16 000 × 2 = 32 000,
            // the block align is 2 and samples are 16 bits.
            putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            // The data chunk's size is the raw PCM length that follows the header.
            put("data".toByteArray()); putInt(pcmBytes)
        }.array()
    }
}
