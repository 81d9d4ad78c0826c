/*
 * Tracks the set of audio output devices and whether the phone is in a telephony call. On any
 * change it bumps a generation counter and asks PcmStreamManager to abort streams that have no
 * audio. ensureStarted lazily registers a device callback, plus a mode listener on API 31 and
 * later, both delivered on the main looper. currentGeneration also polls the call state, which is
 * the only call detection below API 31. knownOutputs and inCall are compared and updated under the
 * object's monitor, and a non-null audioManager marks that startup has run.
 */
package com.garvira.bluetoothsdk.utils.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.utils.NativeLog
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/**
 * Watches phone-side audio state: route/device changes and telephony calls.
 *
 * Each change bumps the generation and aborts PCM streams that have no audio.
 */
object AudioRouteWatcher {
    private const val TAG = "AudioRouteWatcher"

    @Volatile private var audioManager: AudioManager? = null
    private var knownOutputs: Set<String> = emptySet()
    private var inCall = false
    private val generation = AtomicLong(0L)

    // telephony modes; MODE_IN_COMMUNICATION (VoIP) is not counted as a call.
    private fun isCallMode(mode: Int): Boolean = mode == AudioManager.MODE_RINGTONE ||
        mode == AudioManager.MODE_CALL_SCREENING ||
        mode == AudioManager.MODE_IN_CALL ||
        mode == AudioManager.MODE_CALL_REDIRECT

    fun ensureStarted() {
        if (audioManager != null) return
        // With no context available yet, it returns without starting, so a later call can retry.
        val context = try { Bridge.getContext() } catch (_: IllegalStateException) { return }
        start(context)
    }

    @Synchronized
    private fun start(context: Context) {
        // Rechecked under the lock so that concurrent ensureStarted calls register the callbacks
        // only once.
        if (audioManager != null) return
        val manager = context.getSystemService(AudioManager::class.java) ?: return
        val callbackHandler = Handler(Looper.getMainLooper())
        knownOutputs = outputs(manager)
        inCall = isCallMode(manager.mode)
        // Set after the baseline, because checkOutputs and checkCall return early while it is
        // null, so they only ever compare against a real snapshot.
        audioManager = manager
        try {
            manager.registerAudioDeviceCallback(RouteCallback(), callbackHandler)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Posting through the handler makes mode changes run on the main thread like the
                // device callbacks.
                manager.addOnModeChangedListener(Executor { callbackHandler.post(it) }) { checkCall() }
            }
        } catch (e: Exception) {
            // audioManager stays set, so startup is not retried; currentGeneration polling still
            // catches call changes.
            NativeLog.w(TAG, "could not watch audio routes", e)
        }
    }

    fun currentGeneration(): Long {
        checkCall()
        return generation.get()
    }

    /**
     * Keying by type and id means a device replaced by one of the same type with a new id still
     * counts as a change.
     */
    private fun outputs(manager: AudioManager): Set<String> =
        manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { "${it.type}:${it.id}" }
            .toSet()

    private class RouteCallback : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = checkOutputs()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = checkOutputs()
    }

    private fun checkOutputs() {
        val manager = audioManager ?: return
        val current = outputs(manager)
        synchronized(this) {
            // This return leaves checkOutputs entirely; changed runs outside the lock.
            if (current == knownOutputs) return
            knownOutputs = current
        }
        changed("output devices changed")
    }

    private fun checkCall() {
        val manager = audioManager ?: return
        val call = isCallMode(manager.mode)
        val reason = synchronized(this) {
            if (call == inCall) return
            inCall = call
            if (call) "phone call started" else "phone call ended"
        }
        changed(reason)
    }

    private fun changed(reason: String) {
        generation.incrementAndGet()
        PcmStreamManager.abortStreamsWithoutAudio(reason)
    }
}
