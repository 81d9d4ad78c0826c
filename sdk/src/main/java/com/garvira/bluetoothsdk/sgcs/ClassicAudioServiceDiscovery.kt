/*
 * Delays a Classic audio connect callback until the device's SDP UUIDs show the sink UUID,
 * tracking at most one device through the single pending field. If the UUID is already known, the
 * callback runs at once. Otherwise a timeout is armed and SDP is started, onUuids fires the
 * callback on a match, and cancel clears both.
 */
package com.garvira.bluetoothsdk.sgcs

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.ParcelUuid

/**
 * Waits for the device's SDP UUIDs to include A2DP Sink before running the
 * Classic audio connect callback. Every wait has a hard deadline.
 */
internal class ClassicAudioServiceDiscovery(
    private val handler: Handler,
    private val timeoutMs: Long,
    private val log: (String) -> Unit,
) {
    private class Pending(
        val device: BluetoothDevice,
        val ready: () -> Unit,
    ) {
        /**
         * Assigned after construction because the Runnable must capture this Pending for its
         * identity check.
         */
        lateinit var timeout: Runnable
    }

    companion object {
        private val AUDIO_SINK: ParcelUuid =
            ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb")

        fun hasAudioSink(device: BluetoothDevice): Boolean =
            device.uuids?.contains(AUDIO_SINK) == true
    }

    private var pending: Pending? = null

    fun connectWhenDiscovered(
        device: BluetoothDevice,
        ready: () -> Unit,
    ) {
        if (hasAudioSink(device)) {
            cancel()
            ready()
            return
        }
        // A repeat call for the device already waiting keeps the first callback and deadline and
        // drops the new ready.
        if (pending?.device?.address == device.address) return
        cancel()
        val request = Pending(device, ready)
        request.timeout = Runnable {
            if (pending === request) {
                cancel()
                log("SDP timed out for ${device.address}; Classic audio remains disconnected")
            }
        }
        // Stored and armed before SDP starts, so the failure paths below can cancel both.
        pending = request
        handler.postDelayed(request.timeout, timeoutMs)
        try {
            log("Refreshing Classic service UUIDs for ${device.address}")
            val started = device.fetchUuidsWithSdp()
            if (!started) {
                cancel()
                log("SDP request rejected for ${device.address}; Classic audio remains disconnected")
            }
        } catch (e: Exception) {
            cancel()
            log("SDP request failed for ${device.address}: ${e.message}")
        }
    }

    fun onUuids(device: BluetoothDevice) {
        val request = pending ?: return
        if (device.address != request.device.address) return
        if (hasAudioSink(request.device)) {
            // Cancelling before ready() stops any new request started by the callback from being
            // cleared afterwards.
            cancel()
            log("Discovered A2DP Sink UUID for ${device.address}")
            request.ready()
        } else {
            log(
                "UUID event without A2DP Sink for ${device.address}; " +
                    "waiting for SDP within the existing deadline",
            )
        }
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it.timeout) }
        pending = null
    }
}
