/*
 * Talks to one pair of glasses over a single GATT link by exchanging newline-ended JSON messages.
 * `open` connects and asks for a larger MTU through a token gate. It then finds services, turns on
 * notifications and completes `ready`, which it awaits. `request` gives each message a unique id,
 * registers a waiter in `pending` and hands the text to `send`. `send` writes it under `writeLock`
 * in MTU-sized pieces, each confirmed by its write callback. Notification chunks are buffered into
 * lines: a line whose id has a waiter answers that request, and every other line becomes an event.
 * `close` fails every waiter.
 */
package com.garvira.bluetoothsdk.sgcs

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.content.Context
import com.garvira.bluetoothsdk.BluetoothSdkException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Driver for Garvira Live glasses: one GATT link carrying JSON messages, each ended by a newline
 * and written in pieces that fit the negotiated MTU. A request carries an `id` that its answer
 * repeats; messages without one are the glasses' own events.
 */
@SuppressLint("MissingPermission")
internal class GarviraLive(
    private val context: Context,
    val device: BluetoothDevice,
    private val requestTimeoutMs: Long,
    private val onEvent: (String, Map<String, Any?>) -> Unit,
    private val onTimeout: (String) -> Unit,
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc0a5e")
        val WRITE_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dc0a5e")
        val NOTIFY_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc0a5e")
        /**
         * Selects this maker's data in the scan record for `advertisement` and
         * `securePairingCapable`.
         */
        const val MANUFACTURER_ID = 0x0A5E
        const val DESIRED_MTU = 517
        /**
         * A fixed limit for `open`, separate from `requestTimeoutMs`.
         */
        const val CONNECT_TIMEOUT_MS = 10_000L

        fun isGarviraLiveName(name: String?) = name?.startsWith("Garvira Live") == true

        /** Advert payload: flags (1: pairing mode, 2: owner changed, 4: secure pairing), generation (0xFF: none), code. */
        fun advertisement(record: ScanRecord?): GarviraLivePairingAdvertisement? {
            // No record or data, or fewer than 2 bytes, gives null. Flags 0x05 give pairing mode
            // true and owner changed false; the secure bit is read only by `securePairingCapable`.
            // A generation byte of 0xFF gives null, and the bytes after it are decoded as UTF-8.
            val data = record?.getManufacturerSpecificData(MANUFACTURER_ID) ?: return null
            if (data.size < 2) return null
            val flags = data[0].toInt()
            return GarviraLivePairingAdvertisement(
                pairingMode = flags and 1 != 0,
                pairingCode = data.copyOfRange(2, data.size).decodeToString(),
                pairingGeneration = (data[1].toInt() and 0xFF).takeIf { it != 0xFF },
                ownerChanged = flags and 2 != 0,
            )
        }

        /**
         * Null when there is no record, no data or empty data; otherwise the 4 bit of the first
         * byte.
         */
        fun securePairingCapable(record: ScanRecord?): Boolean? =
            record?.getManufacturerSpecificData(MANUFACTURER_ID)?.takeIf { it.isNotEmpty() }?.let { it[0].toInt() and 4 != 0 }
    }

    /** Why the last GATT write failed, such as an ownership rejection status. */
    class GattStatusException(val status: Int) : IOException("GATT status $status")

    private var gatt: BluetoothGatt? = null
    /**
     * `begin` hands out a token, and the MTU answer is acted on only when `complete` accepts the
     * current token.
     */
    private val mtuGate = GarviraLiveMtuSetupGate()
    private var mtuToken = 0L
    /**
     * Starts at 23, and each write carries `mtu - 3` bytes: 20 at 23 and 514 after a granted 517.
     */
    @Volatile private var mtu = 23
    /**
     * Replaced on each `open`, so a reopened link waits on a fresh signal.
     */
    private var ready = CompletableDeferred<Unit>()
    /**
     * One slot for the write in flight, which `onCharacteristicWrite` completes with its status.
     */
    private var written: CompletableDeferred<Int>? = null
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val incoming = StringBuilder()
    /**
     * Shared by all types, so ids are unique within this instance.
     */
    private val nextId = AtomicLong()
    private val writeLock = Mutex()

    @Volatile var connected = false
        private set

    suspend fun open() {
        ready = CompletableDeferred()
        val link = device.connectGatt(context, false, callback)
        gatt = link
        // On timeout the link is closed before throwing. If `ready` failed instead, `await` throws
        // that error and `connected` stays false.
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) { ready.await() } ?: run {
            close()
            throw BluetoothSdkException("connect_timeout", "${device.name} did not set up its link in time")
        }
        connected = true
    }

    /**
     * `connected` is cleared first, so the disconnect callback raises no "disconnected" event.
     * Waiting requests fail with "disconnected" instead of running out their timeout.
     */
    fun close() {
        connected = false
        mtuGate.cancel()
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        pending.values.forEach { it.completeExceptionally(IOException("disconnected")) }
        pending.clear()
    }

    /** Sends one request and waits for the glasses' answer to it. */
    suspend fun request(type: String, fields: Map<String, Any?> = emptyMap(), timeoutMs: Long = requestTimeoutMs): JSONObject {
        // For example "status_3", made from the type and the shared counter.
        val id = "${type}_${nextId.incrementAndGet()}"
        val answer = CompletableDeferred<JSONObject>()
        pending[id] = answer
        try {
            // "type" and "id" are put last, so they replace keys of the same name in `fields`.
            send(type, JSONObject(fields).put("type", type).put("id", id))
            return withTimeoutOrNull(timeoutMs) { answer.await() } ?: timedOut(type)
        } finally {
            // Runs on success, timeout and failure alike, so no id stays in `pending`.
            pending.remove(id)
        }
    }

    private fun timedOut(type: String): Nothing {
        onTimeout(type)
        throw BluetoothSdkException("request_timeout", "$type timed out waiting for the glasses")
    }

    /** Writes the whole message, piece by piece, before another message may start. */
    private suspend fun send(type: String, message: JSONObject) = writeLock.withLock {
        val link = gatt ?: throw BluetoothSdkException("not_connected", "No glasses are connected")
        // The newline ends the message for the receiving side.
        val bytes = (message.toString() + "\n").toByteArray()
        val characteristic = link.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)
            ?: throw BluetoothSdkException("not_connected", "The glasses' link has no message service")
        // With a 50-byte message at MTU 23, pieces start at 0, 20 and 40 and hold 20, 20 and 10
        // bytes.
        val piece = mtu - 3
        for (start in bytes.indices step piece) {
            val done = CompletableDeferred<Int>()
            written = done
            @Suppress("DEPRECATION")
            characteristic.value = bytes.copyOfRange(start, minOf(bytes.size, start + piece))
            @Suppress("DEPRECATION")
            if (!link.writeCharacteristic(characteristic)) throw IOException("ble_write_rejected")
            val status = withTimeoutOrNull(requestTimeoutMs) { done.await() } ?: timedOut(type)
            // A write status other than success throws with that status.
            if (status != BluetoothGatt.GATT_SUCCESS) throw GattStatusException(status)
        }
    }

    private fun onLine(line: String) {
        // Lines that are not JSON objects are dropped.
        val message = runCatching { JSONObject(line) }.getOrNull() ?: return
        val answer = pending[message.optString("id")]
        if (answer != null) {
            answer.complete(message)
            return
        }
        // JSON nulls become Kotlin nulls in the event map.
        val values = message.keys().asSequence().associateWith { message.get(it).takeUnless { v -> v == JSONObject.NULL } }
        onEvent(message.optString("type"), values)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mtuToken = mtuGate.begin()
                // If the MTU request is refused, the gate is closed and discovery starts at once
                // with the MTU unchanged.
                if (!gatt.requestMtu(DESIRED_MTU)) {
                    mtuGate.complete(mtuToken)
                    gatt.discoverServices()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false
                onEvent("disconnected", mapOf("address" to device.address))
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Only the latest attempt's answer counts, and only once.
            if (!mtuGate.complete(mtuToken)) return
            // The MTU changes only on success, and discovery goes ahead either way.
            if (status == BluetoothGatt.GATT_SUCCESS) this@GarviraLive.mtu = mtu
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
            if (notify == null) {
                ready.completeExceptionally(BluetoothSdkException("not_garvira_live", "${device.name} has no Garvira Live service"))
                return
            }
            // Notifications are on before `ready` completes, so the first answer can arrive.
            enableNotifications(gatt, notify)
            ready.complete(Unit)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            written?.complete(status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val text = characteristic.value?.decodeToString() ?: return
            // Only the text up to the last newline is cut out and split; the rest stays buffered.
            // "a\nb\nc" gives lines "a" and "b" and keeps "c".
            val lines = synchronized(incoming) {
                incoming.append(text)
                val complete = incoming.lastIndexOf("\n")
                if (complete < 0) return
                val done = incoming.substring(0, complete)
                incoming.delete(0, complete + 1)
                done.split("\n")
            }
            // Blank lines are skipped, and lines are handled outside the lock.
            lines.filter { it.isNotBlank() }.forEach(::onLine)
        }
    }
}
