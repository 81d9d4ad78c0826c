/*
 * Tracks, for one bound glasses id, whether this phone reconnects normally, stands aside while the
 * glasses are in pairing mode, or stops because it was rejected. Callers feed events into the on-
 * methods: pairing notices, advertisements, clock ticks, auth rejections, session readiness and
 * forget. Each method mutates the shared state and returns a transition naming one effect, whether
 * anything changed, and a note. persisted() and restore() round-trip the record through a map
 * keyed by the KEY_ constants, and restore also migrates a legacy rejection marker. After a pause
 * ends, the ended window id lets a later owner-changed advertisement arm one verification attempt,
 * and an auth failure during that attempt rejects at once.
 */
package com.garvira.bluetoothsdk.sgcs

class GarviraLivePairingStateMachine {
  companion object {
    /**
     * Stands in for a window notice without an id, so that onPairingModeEnded accepts any end
     * notice while it is current.
     */
    const val UNKNOWN_WINDOW_ID = -1
    const val PAIRING_ADVERT_FRESH_MS = 10_000L
    /**
     * Minimum ms after entering a pause before a flagless advertisement may end it. For example,
     * if paused at 10_000, a flagless advert at 12_000 is ignored but one at 13_000 resumes.
     */
    const val FLAG_CLEAR_GRACE_MS = 3_000L

    const val KEY_STATE = "pairing_v4_state"
    const val KEY_WINDOW_ID = "pairing_v4_window_id"
    const val KEY_ENDS_AT_MS = "pairing_v4_ends_at_ms"
    const val KEY_PAUSE_MS = "pairing_v4_pause_ms"
    const val KEY_ENDED_WINDOW_ID = "pairing_v4_ended_window_id"
    const val KEY_VERIFIED_WINDOW_ID = "pairing_v4_verified_window_id"
    const val KEY_DEVICE_ID = "pairing_v4_device_id"

    const val LEGACY_REJECTION_PHASE_KEY = "previous_owner_rejection_phase"
    val KEYS = listOf(
        KEY_DEVICE_ID, KEY_STATE, KEY_WINDOW_ID, KEY_ENDS_AT_MS, KEY_PAUSE_MS,
        KEY_ENDED_WINDOW_ID, KEY_VERIFIED_WINDOW_ID,
    )
    val LEGACY_KEYS = listOf(
        LEGACY_REJECTION_PHASE_KEY,
        "previous_owner_rejection_generation", "pairing_yield_until_wall_ms",
    )

    private const val STATE_PAIRING_MODE = "pairing_mode"
    private const val STATE_REJECTED = "pairing_rejected"

    /**
     * Accepts any Number, so a value read back as Long or Double still converts; non-numbers give
     * null.
     */
    private fun intValue(value: Any?): Int? = (value as? Number)?.toInt()

    private fun longValue(value: Any?): Long? = (value as? Number)?.toLong()
  }

  var state: GarviraLivePairingState = GarviraLivePairingState.Normal
    private set
  var deviceId: String = ""
    private set
  var verificationArmed: Boolean = false
    private set
  var endedWindowId: Int? = null
    private set

  /**
   * Pause length for the current window, persisted so that restore can work out how much is left.
   */
  private var pauseMs: Long = 0L
  /**
   * Start time of the current pause; null after restore, resume or rejection.
   */
  private var pausedAtMs: Long? = null
  /**
   * Time of the latest advertisement carrying the pairing flag; any flagless advert clears it.
   */
  private var lastPairingAdvertAtMs: Long? = null
  /**
   * Whether a flagless advert has been seen since the pause ended; while false with an ended
   * window, awaitingTakeoverCheck holds.
   */
  private var takeoverAdvertRead: Boolean = false
  /**
   * Generation already given its one verification attempt, so repeat owner_changed adverts for it
   * do not re-arm.
   */
  private var verifiedWindowId: Int? = null
  private val streak = GarviraLiveOwnerLossPolicy.OwnerRejectionStreak()

  val isPaused: Boolean get() = state is GarviraLivePairingState.PairingMode
  /**
   * Clamped at zero: endsAtMs 20_000 at nowMs 25_000 gives 0, and outside pairing mode the result
   * is also 0.
   */
  fun remainingPauseMs(nowMs: Long): Long =
    (state as? GarviraLivePairingState.PairingMode)?.let { maxOf(0L, it.endsAtMs - nowMs) } ?: 0L
  val allowsAutomaticReconnect: Boolean get() = state == GarviraLivePairingState.Normal
  val awaitingTakeoverCheck: Boolean
    get() = state == GarviraLivePairingState.Normal && endedWindowId != null && !takeoverAdvertRead

  fun restore(values: Map<String, Any?>, savedDeviceId: String, nowMs: Long): GarviraLivePairingTransition {
    resetInMemory()
    state = GarviraLivePairingState.Normal
    deviceId = values[KEY_DEVICE_ID] as? String ?: ""
    endedWindowId = intValue(values[KEY_ENDED_WINDOW_ID])
    verifiedWindowId = intValue(values[KEY_VERIFIED_WINDOW_ID])
    // Only two differing non-empty ids drop the record; an empty stored or saved id keeps it.
    if (savedDeviceId.isNotEmpty() && deviceId.isNotEmpty() && deviceId != savedDeviceId) {
      clearRecord()
      deviceId = savedDeviceId
      return none("record belongs to other glasses")
    }

    return when (values[KEY_STATE] as? String) {
      STATE_REJECTED -> {
        state = GarviraLivePairingState.Rejected
        GarviraLivePairingTransition(GarviraLivePairingEffect.REJECT, true, "restored rejected")
      }
      STATE_PAIRING_MODE -> {
        val windowId = intValue(values[KEY_WINDOW_ID])
        val endsAtMs = longValue(values[KEY_ENDS_AT_MS]) ?: 0L
        // When no pause length was stored, the yield for the default pairing window is assumed.
        val persistedPause = longValue(values[KEY_PAUSE_MS]) ?: GarviraLiveOwnerLossPolicy.yieldMs(GarviraLiveOwnerLossPolicy.DEFAULT_PAIRING_WINDOW_MS)
        val remaining = GarviraLiveOwnerLossPolicy.persistedYieldRemainingMs(
          endsAtMs, nowMs, persistedPause,
        )
        // A missing window id or an elapsed pause restores Normal, keeping any known id as the
        // ended window so a takeover check follows.
        if (windowId == null || remaining <= 0) {
          windowId?.let { endedWindowId = it }
          none("persisted pause ended while the app was away")
        } else {
          state = GarviraLivePairingState.PairingMode(windowId, endsAtMs)
          pauseMs = persistedPause
          GarviraLivePairingTransition(
            GarviraLivePairingEffect.PAUSE, true,
            "restored pairing_mode window=$windowId remaining=${remaining}ms",
          )
        }
      }
      else -> if (values[LEGACY_REJECTION_PHASE_KEY] is String) {
        state = GarviraLivePairingState.Rejected
        GarviraLivePairingTransition(GarviraLivePairingEffect.REJECT, true, "migrated legacy stand-down")
      } else none("restored normal")
    }
  }

  /**
   * The device id and ended window are written in every state. An armed window is omitted, so
   * after restore the same generation can be armed again.
   */
  fun persisted(): Map<String, Any> = buildMap {
    if (deviceId.isNotEmpty()) put(KEY_DEVICE_ID, deviceId)
    when (val current = state) {
      is GarviraLivePairingState.PairingMode -> {
        put(KEY_STATE, STATE_PAIRING_MODE)
        put(KEY_WINDOW_ID, current.windowId)
        put(KEY_ENDS_AT_MS, current.endsAtMs)
        put(KEY_PAUSE_MS, pauseMs)
      }
      GarviraLivePairingState.Rejected -> put(KEY_STATE, STATE_REJECTED)
      GarviraLivePairingState.Normal -> Unit
    }
    endedWindowId?.let { put(KEY_ENDED_WINDOW_ID, it) }
    // A verified window is only stored once its verification attempt is no longer armed.
    verifiedWindowId?.takeIf { !verificationArmed }?.let { put(KEY_VERIFIED_WINDOW_ID, it) }
  }

  /**
   * changed is true only when an existing paused or rejected record is cleared back to Normal, for
   * example Rejected on the old id.
   */
  fun bindDevice(id: String): GarviraLivePairingTransition {
    if (id.isEmpty() || id == deviceId) return none("same glasses")
    val hadRecord = deviceId.isNotEmpty()
    val wasNormal = state == GarviraLivePairingState.Normal
    if (hadRecord) clearRecord()
    deviceId = id
    return GarviraLivePairingTransition(
      GarviraLivePairingEffect.NONE,
      changed = hadRecord && !wasNormal,
      note = if (hadRecord) "record moved to other glasses" else "bound",
    )
  }

  /**
   * The deviceId parameter shadows the property and is adopted only when non-empty.
   */
  fun onEnteringPairingMode(
    windowMs: Long?, windowId: Int?, ownerRetained: Boolean, explicitAttempt: Boolean,
    deviceId: String, nowMs: Long,
  ): GarviraLivePairingTransition {
    if (deviceId.isNotEmpty()) this.deviceId = deviceId
    if (explicitAttempt) return none("notice during an explicit attempt")
    // A notice with neither a window id nor a retained owner goes straight to rejection.
    if (windowId == null && !ownerRetained) return reject("forget_on_entry")
    val normalized = windowId ?: UNKNOWN_WINDOW_ID
    val current = state
    // A repeat notice for the current window keeps the existing deadline rather than extending it.
    if (current is GarviraLivePairingState.PairingMode && current.windowId == normalized) {
      return none("duplicate notice for window $normalized")
    }
    // A missing window length reaches yieldMs as 0; the deadline is nowMs plus the returned pause.
    val pause = GarviraLiveOwnerLossPolicy.yieldMs(windowMs ?: 0L)
    state = GarviraLivePairingState.PairingMode(normalized, nowMs + pause)
    pauseMs = pause
    pausedAtMs = nowMs
    // A new window discards any pending takeover check and verification and restarts the rejection
    // streak.
    endedWindowId = null
    verificationArmed = false
    streak.reset()
    return GarviraLivePairingTransition(GarviraLivePairingEffect.PAUSE, true, "pairing_mode window=$normalized pause=${pause}ms")
  }

  fun onPairingModeEnded(reason: String?, windowId: Int?): GarviraLivePairingTransition {
    val current = state as? GarviraLivePairingState.PairingMode ?: return none("not paused")
    // The mismatch is ignored only when both ids are known; with UNKNOWN_WINDOW_ID current, any
    // notice ends the pause.
    if (windowId != null && current.windowId != UNKNOWN_WINDOW_ID && windowId != current.windowId) {
      return none("ended window $windowId is not ${current.windowId}")
    }
    state = GarviraLivePairingState.Normal
    pausedAtMs = null
    // Unlike a deadline or flag-clear resume, this leaves no ended window, so no takeover check or
    // verification can follow.
    endedWindowId = null
    return GarviraLivePairingTransition(GarviraLivePairingEffect.RESUME, true, "pairing_mode_ended reason=${reason ?: ""}")
  }

  fun onAdvertisement(
    pairingMode: Boolean, ownerChanged: Boolean, generation: Int?, nowMs: Long,
  ): GarviraLivePairingTransition {
    lastPairingAdvertAtMs = nowMs.takeIf { pairingMode }
    val effects = mutableListOf<GarviraLivePairingEffect>()
    var changed = false
    val notes = mutableListOf<String>()

    val current = state
    val pausedAt = pausedAtMs
    // A restored pause has no pausedAtMs, so its first flagless advert resumes without the grace
    // wait.
    if (current is GarviraLivePairingState.PairingMode && !pairingMode &&
      (pausedAt == null || nowMs - pausedAt >= FLAG_CLEAR_GRACE_MS)
    ) {
      state = GarviraLivePairingState.Normal
      pausedAtMs = null
      endedWindowId = current.windowId
      effects += GarviraLivePairingEffect.RESUME
      changed = true
      notes += "pairing flag cleared"
    }

    // This runs after the block above, so a flag clear in the same call also counts as the
    // takeover read.
    if (state == GarviraLivePairingState.Normal && !pairingMode && endedWindowId != null) {
      takeoverAdvertRead = true
      // Arms only when the generation matches the ended window and was not verified before;
      // recording it here makes the attempt one-shot.
      if (ownerChanged && generation == endedWindowId && verifiedWindowId != generation) {
        verificationArmed = true
        verifiedWindowId = generation
        notes += "owner_changed for window $generation — one verification attempt"
      }
    }
    // Only RESUME can be collected, so the effect is RESUME or NONE.
    return GarviraLivePairingTransition(effects.firstOrNull() ?: GarviraLivePairingEffect.NONE, changed, notes.joinToString("; ").ifEmpty { "advert" })
  }

  fun onTick(nowMs: Long): GarviraLivePairingTransition {
    val current = state as? GarviraLivePairingState.PairingMode ?: return none("not paused")
    if (nowMs < current.endsAtMs) return none("pause continues")
    state = GarviraLivePairingState.Normal
    pausedAtMs = null
    // The ended window plus a cleared read flag keep awaitingTakeoverCheck true until the next
    // flagless advert.
    endedWindowId = current.windowId
    takeoverAdvertRead = false
    return GarviraLivePairingTransition(GarviraLivePairingEffect.RESUME, true, "pause deadline passed")
  }

  /**
   * Guards run in order. Once none applies, an armed verification rejects immediately; otherwise
   * the streak decides.
   */
  fun onAuthRejection(secureFirmware: Boolean, explicitAttempt: Boolean, nowMs: Long): GarviraLivePairingTransition {
    if (!secureFirmware) return none("legacy firmware")
    if (explicitAttempt) return none("explicit attempt")
    if (state is GarviraLivePairingState.PairingMode) return none("pairing_mode in effect")
    if (state == GarviraLivePairingState.Rejected) return none("already rejected")
    if (advertShowsPairingMode(nowMs)) return none("advertisement shows pairing mode")
    if (verificationArmed) return reject("owner_changed_verification_failed")
    return if (streak.record(nowMs)) reject("auth_rejection_streak") else none("counted toward the rejection streak")
  }

  fun onConnectAttemptFailed(): GarviraLivePairingTransition {
    // Uses up the single attempt without rejecting; verifiedWindowId stays set, so that window
    // cannot re-arm.
    if (!verificationArmed) return none("no verification")
    verificationArmed = false
    return none("verification attempt failed without an auth verdict")
  }

  fun onSessionReady(explicitAttempt: Boolean): GarviraLivePairingTransition {
    streak.reset()
    verificationArmed = false
    endedWindowId = null
    lastPairingAdvertAtMs = null
    // A non-explicit success while Rejected leaves the rejection standing. Any success during a
    // pause, or an explicit one while Rejected, returns to Normal.
    val changed = state is GarviraLivePairingState.PairingMode ||
      (explicitAttempt && state == GarviraLivePairingState.Rejected)
    if (!changed) return none("ready")
    state = GarviraLivePairingState.Normal
    pausedAtMs = null
    return GarviraLivePairingTransition(
      GarviraLivePairingEffect.NONE, true,
      if (explicitAttempt) "explicit pair succeeded" else "glasses admitted this phone",
    )
  }

  /**
   * Unlike clearRecord, this also empties deviceId, so the next bindDevice reports plain binding.
   */
  fun onForget(): GarviraLivePairingTransition {
    val changed = state != GarviraLivePairingState.Normal
    clearRecord()
    deviceId = ""
    return GarviraLivePairingTransition(GarviraLivePairingEffect.NONE, changed, "forget")
  }

  private fun advertShowsPairingMode(nowMs: Long): Boolean {
    val because = lastPairingAdvertAtMs ?: return false
    // Negative gaps fall outside the range. For example, an advert at 5_000 counts through nowMs
    // 15_000 but not at 15_001.
    return nowMs - because in 0..PAIRING_ADVERT_FRESH_MS
  }

  /**
   * verifiedWindowId is kept, so the generation stays marked as already verified.
   */
  private fun reject(reason: String): GarviraLivePairingTransition {
    state = GarviraLivePairingState.Rejected
    pausedAtMs = null
    endedWindowId = null
    verificationArmed = false
    streak.reset()
    return GarviraLivePairingTransition(GarviraLivePairingEffect.REJECT, true, reason)
  }

  private fun clearRecord() {
    resetInMemory()
    state = GarviraLivePairingState.Normal
    endedWindowId = null
    verifiedWindowId = null
  }

  /**
   * Clears transient tracking only; state, deviceId and the ended and verified window ids survive.
   */
  private fun resetInMemory() {
    pauseMs = 0L
    pausedAtMs = null
    verificationArmed = false
    lastPairingAdvertAtMs = null
    takeoverAdvertRead = false
    streak.reset()
  }

  private fun none(note: String) = GarviraLivePairingTransition(GarviraLivePairingEffect.NONE, false, note)
}
