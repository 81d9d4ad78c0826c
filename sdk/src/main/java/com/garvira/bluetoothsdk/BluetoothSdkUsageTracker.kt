/*
 * Turns Bluetooth SDK operations into AnalyticsEvent values, each a name plus a property map.
 * Photos, Wi-Fi setup, hotspot and stream start produce an event straight from their arguments.
 * Videos, streams, mic use and OTA updates keep open state across calls and emit an event only
 * when that state closes. Callers pass nowMs, and durations are differences between that value and
 * a timestamp stored on an earlier call. State is held in plain vars and maps with no locking.
 */
package com.garvira.bluetoothsdk

/**
 * maxRequestTimeouts caps how many timeout events requestTimedOut emits over this instance's
 * lifetime, since the counter is never reset.
 */
internal class BluetoothSdkUsageTracker(
  private val maxRequestTimeouts: Int = MAX_REQUEST_TIMEOUTS,
) {
  companion object {
    const val EVENT_REQUEST_FAILED = "bluetooth_sdk_request_failed"
    const val EVENT_PHOTO_TAKEN = "bluetooth_sdk_photo_taken"
    const val EVENT_VIDEO_RECORDED = "bluetooth_sdk_video_recorded"
    const val EVENT_STREAM_STARTED = "bluetooth_sdk_stream_started"
    const val EVENT_STREAM_ENDED = "bluetooth_sdk_stream_ended"
    const val EVENT_MIC_SESSION = "bluetooth_sdk_mic_session"
    const val EVENT_WIFI_SETUP = "bluetooth_sdk_wifi_setup"
    const val EVENT_HOTSPOT_STARTED = "bluetooth_sdk_hotspot_started"
    const val EVENT_OTA_FINISHED = "bluetooth_sdk_ota_finished"
    const val LOCAL_PHOTO_REQUEST_ID = "local"
    /**
     * In videoEvent, a request id starting with this prefix is reported with the button trigger
     * and every other id with the api trigger.
     */
    const val LOCAL_VIDEO_REQUEST_PREFIX = "local_video_"
    const val MAX_REQUEST_TIMEOUTS = 100

    private const val TRIGGER_API = "api"
    private const val TRIGGER_BUTTON = "button"
    private const val MAX_OPEN_RECORDINGS = 16
    private const val MAX_OTA_SESSIONS = 16
    private const val OTA_IDLE = "idle"
    private const val OTA_COMPLETE = "complete"
    private const val OTA_FAILED = "failed"

    /**
     * A status in one of these states stamps the stream's start time, but only the first such
     * status does.
     */
    private val LIVE_STREAM_STATES = setOf("streaming", "reconnected")
    /**
     * These states end a stream only when a status carries no explicit terminal flag.
     */
    private val LEGACY_TERMINAL_STREAM_STATES = setOf("stopped", "reconnect_failed")

    fun streamProtocol(streamUrl: String): String =
      when (streamUrl.trim().substringBefore("://", "").lowercase()) {
        "rtmp", "rtmps" -> "rtmp"
        "srt" -> "srt"
        "http", "https" -> "whip"
        else -> "unknown"
      }

    fun sanitizedDetail(value: String?): String? {
      val sanitized = value?.replace(URL_PATTERN, "<url>")?.trim()
      if (sanitized.isNullOrEmpty()) return null
      return sanitized.take(MAX_DETAIL_LENGTH)
    }

    private const val MAX_DETAIL_LENGTH = 200
    /**
     * Matches a scheme, "://" and the run of non-whitespace after it.
     */
    private val URL_PATTERN = Regex("""[A-Za-z][A-Za-z0-9+.\-]*://\S+""")

    // Insertion-ordered map that drops its oldest entry once it grows past capacity.
    private fun <K, V> boundedMap(capacity: Int): MutableMap<K, V> =
      object : LinkedHashMap<K, V>(capacity, 0.75f, false) {
        // The eldest entry is dropped right after an insert, so the map holds at most capacity
        // entries; with accessOrder false, re-putting an existing key keeps its place.
        override fun removeEldestEntry(eldest: Map.Entry<K, V>): Boolean = size > capacity
      }
  }

  /**
   * A field stays null when the request gave no positive value or the entry came from a status
   * without a prior videoRequested.
   */
  private data class OpenRecording(
    var startedAtMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fps: Int? = null,
    val save: Boolean? = null,
    val maxDurationMinutes: Int? = null,
    var stoppedByApp: Boolean = false,
  )

  private data class OpenStream(
    val streamId: String,
    val protocol: String,
    var startedAtMs: Long? = null,
    var reconnectAttempts: Int = 0,
    var stoppedByApp: Boolean = false,
    var bitrate: Long? = null,
    var fps: Double? = null,
    var droppedFrames: Long? = null,
    var temperatureC: Double? = null,
  )

  private data class OpenOta(
    val startedAtMs: Long,
    val fromBuildNumber: String,
    val fromBesFirmwareVersion: String,
    val fromMtkFirmwareVersion: String,
  )

  /**
   * Keyed by request id; once 16 are open, the oldest is evicted and its later stop status emits
   * nothing.
   */
  private val recordings: MutableMap<String, OpenRecording> = boundedMap(MAX_OPEN_RECORDINGS)
  private val otaSessions: MutableMap<String, OpenOta> = boundedMap(MAX_OTA_SESSIONS)
  /**
   * Ids of ended OTA sessions, so repeated terminal statuses emit once; after 16 newer sessions
   * end, an old id is evicted and could emit again.
   */
  private val finishedOtaSessions: MutableMap<String, Boolean> = boundedMap(MAX_OTA_SESSIONS)

  /**
   * Only one stream is tracked at a time.
   */
  private var stream: OpenStream? = null
  /**
   * Null means no mic session is open; micStartedAtMs and micTranscribed describe the session in
   * micSource.
   */
  private var micSource: String? = null
  private var micStartedAtMs = 0L
  private var micTranscribed = false
  private var requestTimeouts = 0

  fun photoSettled(
    size: String,
    mode: String,
    compress: String,
    save: Boolean,
    transferMethod: String,
    latencyMs: Long,
    fileSizeBytes: Long?,
    errorCode: String?,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties["trigger"] = TRIGGER_API
    properties.putOutcome(errorCode)
    properties["latency_ms"] = latencyMs
    properties["photo_size"] = size
    properties["photo_mode"] = mode
    properties["compress"] = compress
    properties["save_to_gallery"] = save
    properties["transfer_method"] = transferMethod
    // A null, zero or negative size leaves the property out.
    fileSizeBytes?.takeIf { it > 0 }?.let { properties["file_size_bytes"] = it }
    return AnalyticsEvent(EVENT_PHOTO_TAKEN, properties)
  }

  fun buttonPhotoFailed(errorCode: String?): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties["trigger"] = TRIGGER_BUTTON
    // A null error code still reports failure through this default.
    properties.putOutcome(errorCode ?: "photo_request_failed")
    return AnalyticsEvent(EVENT_PHOTO_TAKEN, properties)
  }

  fun videoRequested(
    requestId: String,
    width: Int,
    height: Int,
    fps: Int,
    save: Boolean,
    maxDurationMinutes: Int,
  ) {
    // Non-positive values are stored as null so videoEvent omits them; a repeated id replaces the
    // earlier entry.
    recordings[requestId] = OpenRecording(
      width = width.takeIf { it > 0 },
      height = height.takeIf { it > 0 },
      fps = fps.takeIf { it > 0 },
      save = save,
      maxDurationMinutes = maxDurationMinutes.takeIf { it > 0 },
    )
  }

  fun videoStopRequested(requestId: String) {
    // Does nothing for an unknown or evicted id.
    recordings[requestId]?.stoppedByApp = true
  }

  fun videoStatus(
    requestId: String,
    status: String,
    success: Boolean,
    nowMs: Long,
  ): AnalyticsEvent? {
    if (requestId.isBlank()) return null
    if (success) {
      if (status == "recording_started") {
        // Creates an entry if the start status came without videoRequested; only the first start
        // time is kept.
        recordings.getOrPut(requestId) { OpenRecording() }.startedAtMs.let { started ->
          if (started == null) recordings[requestId]?.startedAtMs = nowMs
        }
        return null
      }
      if (status != "recording_stopped") return null
      // A stop with no open entry produces no event.
      val recording = recordings.remove(requestId) ?: return null
      return videoEvent(requestId, recording, nowMs, errorCode = null)
    }

    // This failure is dropped without an event.
    if (status == "not_recording") {
      recordings.remove(requestId)
      return null
    }
    // Other failures emit even with no entry, using empty defaults; a blank status becomes
    // "video_recording_failed".
    val recording = recordings.remove(requestId) ?: OpenRecording()
    return videoEvent(requestId, recording, nowMs, errorCode = status.ifBlank { "video_recording_failed" })
  }

  private fun videoEvent(
    requestId: String,
    recording: OpenRecording,
    nowMs: Long,
    errorCode: String?,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties["trigger"] = if (requestId.startsWith(LOCAL_VIDEO_REQUEST_PREFIX)) {
      TRIGGER_BUTTON
    } else {
      TRIGGER_API
    }
    properties.putOutcome(errorCode)
    recording.startedAtMs?.let {
      // Clamped at zero, so a nowMs before the start time gives 0, not a negative duration.
      properties["duration_ms"] = (nowMs - it).coerceAtLeast(0)
    }
    recording.width?.let { properties["width"] = it }
    recording.height?.let { properties["height"] = it }
    recording.fps?.let { properties["fps"] = it }
    recording.save?.let { properties["save_to_gallery"] = it }
    recording.maxDurationMinutes?.let { properties["max_duration_minutes"] = it }
    properties["stopped_by_app"] = recording.stoppedByApp
    return AnalyticsEvent(EVENT_VIDEO_RECORDED, properties)
  }

  fun streamRequested(streamId: String, streamUrl: String, nowMs: Long): AnalyticsEvent? {
    // A previous stream that went live under another id is closed with end state "replaced"; one
    // that never went live, or has the same id, is discarded with no event.
    val replacement = stream
      ?.takeIf { it.startedAtMs != null && it.streamId != streamId }
      ?.let { streamEndedEvent(it, "replaced", detail = null, nowMs = nowMs) }
    stream =
      OpenStream(
        streamId = streamId,
        protocol = streamProtocol(streamUrl),
      )
    return replacement
  }

  /**
   * Uses no stored state; the protocol is derived from the URL as in streamProtocol.
   */
  fun streamStartSettled(
    streamUrl: String,
    width: Int?,
    height: Int?,
    fps: Int?,
    bitrate: Int?,
    captureAudio: Boolean,
    glassesNetwork: String,
    latencyMs: Long,
    errorCode: String?,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties.putOutcome(errorCode)
    properties["protocol"] = streamProtocol(streamUrl)
    width?.let { properties["width"] = it }
    height?.let { properties["height"] = it }
    fps?.let { properties["fps"] = it }
    bitrate?.let { properties["bitrate"] = it }
    properties["capture_audio"] = captureAudio
    properties["glasses_network"] = glassesNetwork
    properties["latency_ms"] = latencyMs
    return AnalyticsEvent(EVENT_STREAM_STARTED, properties)
  }

  fun streamStopRequested() {
    stream?.stoppedByApp = true
  }

  fun streamStatus(
    streamId: String?,
    state: String,
    terminal: Boolean?,
    reconnectAttempt: Int?,
    bitrate: Long?,
    fps: Double?,
    droppedFrames: Long?,
    temperatureC: Double?,
    errorDetails: String?,
    nowMs: Long,
  ): AnalyticsEvent? {
    val open = stream ?: return null
    // A status naming another stream is ignored, while a null or blank id applies to the open
    // stream.
    if (!streamId.isNullOrBlank() && streamId != open.streamId) return null

    if (state in LIVE_STREAM_STATES) {
      if (open.startedAtMs == null) {
        open.startedAtMs = nowMs
      }
    }
    // Keeps the highest attempt seen, so reports of 3 then 2 leave 3.
    reconnectAttempt?.let { open.reconnectAttempts = maxOf(open.reconnectAttempts, it) }
    bitrate?.let { open.bitrate = it }
    fps?.let { open.fps = it }
    droppedFrames?.let { open.droppedFrames = it }
    temperatureC?.let { open.temperatureC = it }

    // An explicit flag wins: terminal=false with state "stopped" keeps the stream open, and only a
    // null flag falls back to the legacy states.
    val isTerminal = terminal == true || (terminal == null && state in LEGACY_TERMINAL_STREAM_STATES)
    if (!isTerminal) return null
    // Cleared before the start check, so a stream that never went live closes silently.
    stream = null
    if (open.startedAtMs == null) return null
    return streamEndedEvent(open, state, errorDetails, nowMs)
  }

  private fun streamEndedEvent(
    open: OpenStream,
    endState: String,
    detail: String?,
    nowMs: Long,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties["protocol"] = open.protocol
    open.startedAtMs?.let {
      properties["duration_ms"] = (nowMs - it).coerceAtLeast(0)
    }
    properties["end_state"] = endState
    properties["stopped_by_app"] = open.stoppedByApp
    properties["reconnect_attempts"] = open.reconnectAttempts
    sanitizedDetail(detail)?.let { properties["error_code"] = it }
    open.bitrate?.let { properties["bitrate"] = it }
    open.fps?.let { properties["fps"] = it }
    open.droppedFrames?.let { properties["dropped_frames"] = it }
    open.temperatureC?.let { properties["temperature_c"] = it }
    return AnalyticsEvent(EVENT_STREAM_ENDED, properties)
  }

  fun observeMic(
    currentMic: String,
    transcribing: Boolean,
    nowMs: Long,
  ): AnalyticsEvent? {
    // A blank mic name is treated as no mic.
    val next = currentMic.ifBlank { null }
    val previous = micSource
    // Transcription is sticky: one transcribing report marks the whole session.
    if (next == previous) {
      if (next != null && transcribing) micTranscribed = true
      return null
    }

    // Any change of source closes the previous session; "a" at 1000 then "" at 4000 emits
    // duration_ms 3000 with mic_source "a".
    val completed =
      previous?.let {
        AnalyticsEvent(
          EVENT_MIC_SESSION,
          properties =
            mapOf(
              "duration_ms" to (nowMs - micStartedAtMs).coerceAtLeast(0),
              "mic_source" to it,
              "local_transcription" to micTranscribed,
            ),
        )
      }
    micSource = next
    micStartedAtMs = nowMs
    // The new session starts with the transcription flag of this call.
    micTranscribed = next != null && transcribing
    return completed
  }

  fun wifiSetupSettled(
    latencyMs: Long,
    errorCode: String?,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties.putOutcome(errorCode)
    properties["latency_ms"] = latencyMs
    return AnalyticsEvent(EVENT_WIFI_SETUP, properties)
  }

  fun hotspotStartSettled(
    latencyMs: Long,
    errorCode: String?,
  ): AnalyticsEvent {
    val properties = mutableMapOf<String, Any>()
    properties.putOutcome(errorCode)
    properties["latency_ms"] = latencyMs
    return AnalyticsEvent(EVENT_HOTSPOT_STARTED, properties)
  }

  fun otaStatus(
    sessionId: String,
    status: String,
    stepType: String,
    totalSteps: Int,
    errorMessage: String?,
    fromBuildNumber: String,
    fromBesFirmwareVersion: String,
    fromMtkFirmwareVersion: String,
    nowMs: Long,
  ): AnalyticsEvent? {
    // Statuses for an already-finished session are ignored.
    if (sessionId in finishedOtaSessions) return null

    if (status == OTA_COMPLETE || status == OTA_FAILED) {
      finishedOtaSessions[sessionId] = true
      val started = otaSessions.remove(sessionId)
      val success = status == OTA_COMPLETE
      val properties = mutableMapOf<String, Any>()
      properties["success"] = success
      if (!success) {
        if (stepType.isNotBlank()) properties["failed_step_type"] = stepType
        sanitizedDetail(errorMessage)?.let { properties["error_message"] = it }
      }
      if (totalSteps > 0) properties["total_steps"] = totalSteps
      // Duration and starting versions appear only if a non-idle, non-terminal status opened the
      // session earlier; blank versions are left out.
      started?.let {
        properties["duration_ms"] = (nowMs - it.startedAtMs).coerceAtLeast(0)
        if (it.fromBuildNumber.isNotBlank()) {
          properties["from_build_number"] = it.fromBuildNumber
        }
        if (it.fromBesFirmwareVersion.isNotBlank()) {
          properties["from_bes_firmware_version"] = it.fromBesFirmwareVersion
        }
        if (it.fromMtkFirmwareVersion.isNotBlank()) {
          properties["from_mtk_firmware_version"] = it.fromMtkFirmwareVersion
        }
      }
      return AnalyticsEvent(EVENT_OTA_FINISHED, properties)
    }
    // Idle statuses open nothing; the first non-idle status pins start time and versions, and
    // later ones do not overwrite them.
    if (status != OTA_IDLE && sessionId !in otaSessions) {
      otaSessions[sessionId] = OpenOta(
        startedAtMs = nowMs,
        fromBuildNumber = fromBuildNumber,
        fromBesFirmwareVersion = fromBesFirmwareVersion,
        fromMtkFirmwareVersion = fromMtkFirmwareVersion,
      )
    }
    return null
  }

  fun requestTimedOut(operation: String): AnalyticsEvent? {
    // After maxRequestTimeouts events, every further call returns null.
    if (requestTimeouts >= maxRequestTimeouts) return null
    requestTimeouts += 1
    return AnalyticsEvent(
      EVENT_REQUEST_FAILED,
      properties =
        mapOf(
          "operation" to operation,
          "error_code" to "request_timeout",
        ),
    )
  }

  private fun MutableMap<String, Any>.putOutcome(errorCode: String?) {
    // Success means a null code, so a blank code reports failure with no error_code property.
    put("success", errorCode == null)
    sanitizedDetail(errorCode)?.let { put("error_code", it) }
  }
}
