/*
 * Drives the two arms of a pair of glasses over two separate GATT links that share one callback
 * and one `arms` map keyed by device address. `connect` must run first: it opens each link, waits
 * until services are found and notifications are on, then runs the DevSettings handshake on both
 * arms. Every command goes through `request`. It takes a sync id under `sendLock`, registers a
 * reply slot in the arm, and writes the framed packets one at a time, waiting for each write
 * callback. Answers arrive through `onCharacteristicChanged` into `onPacket`, which joins them and
 * completes the slot with the same id. Page and mic commands go to the left arm and notification
 * commands go to the right one.
 */
package com.garvira.bluetoothsdk.sgcs

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.garvira.bluetoothsdk.BluetoothSdkException
import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.DeviceStore
import com.garvira.bluetoothsdk.NativeNotificationConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Driver for "Even Realities G2" glasses: two arms over BLE, each message framed by
 * [EvenBLETransport]. Every message gets a sync id; the arm answers with a message of the same id.
 * An arm that leaves a message unacknowledged or unanswered for [requestTimeoutMs] ends it with
 * "request_timeout"; a lost arm link is reported to [onEvent] as "disconnected".
 */
@SuppressLint("MissingPermission")
class G2(
    private val context: Context,
    private val requestTimeoutMs: Long,
    private val onEvent: (String, Map<String, Any?>) -> Unit,
    private val onTimeout: (String) -> Unit,
) {
    /**
     * The service, write and notify characteristic UUIDs looked up on each arm's link.
     */
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e1001")
        val WRITE_UUID: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e5401")
        val NOTIFY_UUID: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e5402")

        /**
         * These service ids go into every frame, and `request` also maps them to the operation
         * name given to `onTimeout`; any other id is named "even_hub".
         */
        const val SERVICE_DEV_SETTINGS: Byte = 0x01
        const val SERVICE_NOTIFICATION: Byte = 0x04
        const val SERVICE_EVEN_HUB: Byte = 0x0E

        const val TEXT_CONTAINER_ID = 1

        /**
         * A null name gives false.
         */
        fun isG2Name(name: String?) = name?.startsWith("Even G2_") == true
    }

    val BLE_PACKET_GAP_MS = 8L

    /**
     * Null until `open` returns and again after `disconnect`. `main()` uses the left link and
     * `right()` uses the right one, and each throws "not_connected" while its link is null.
     */
    @Volatile var leftGatt: BluetoothGatt? = null
        private set
    @Volatile var rightGatt: BluetoothGatt? = null
        private set

    /**
     * `disconnect` raises the epoch, so `sendNotificationControls` called with an epoch taken
     * before that throws "session_changed" instead of writing to a later session.
     */
    @Volatile var notificationEpoch = 0L
    @Volatile var notificationSubmitted = false
    @Volatile var notificationError: String? = null

    /** The text on the glasses now, or null when the page is shut. */
    @Volatile var displayedText: String? = null
        private set
    @Volatile var micEnabled = false
        private set

    /**
     * Picked once per instance, from 1 up to but not including 0x7FFF, and passed to every
     * DevSettings and EvenHub builder that takes it.
     */
    private val magicRandom = Random.nextInt(1, 0x7FFF)
    /**
     * Only changed under `sendLock` and masked to 8 bits. The 255th request gets id 255 and the
     * 256th gets id 0.
     */
    private var nextSyncId = 0
    private val sendLock = Mutex()
    /**
     * The GATT callback finds an arm by address. An address with no entry is ignored, and removing
     * the entry is what marks a link as lost.
     */
    private val arms = ConcurrentHashMap<String, Arm>()

    /**
     * `connected` is settled by `onServicesDiscovered`. `written` is replaced for every packet
     * sent. `replies` maps sync ids to waiting requests, and `incoming` holds the bodies of an
     * answer still being joined.
     */
    private class Arm(val side: String) {
        val connected = CompletableDeferred<Unit>()
        var written: CompletableDeferred<Boolean>? = null
        val replies = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()
        val incoming = ByteArrayOutputStream()
    }

    /** Connects both arms, then authenticates. */
    suspend fun connect(left: BluetoothDevice, right: BluetoothDevice) {
        // The left arm is fully set up before the right one is tried, so a left failure throws
        // before the right device is touched.
        leftGatt = open(left, "left")
        rightGatt = open(right, "right")
        // The handshake goes only to the links that are set, so it runs after both are open.
        runAuthSequence()
        // Set only after every handshake message was answered.
        DeviceStore.apply("glasses", "fullyBooted", true)
    }

    fun disconnect() {
        // Cleared first, so the arms' own disconnect callbacks report no lost link.
        arms.clear()
        // Each link is disconnected and then closed.
        listOfNotNull(leftGatt, rightGatt).forEach {
            it.disconnect()
            it.close()
        }
        leftGatt = null
        rightGatt = null
        notificationEpoch++
        DeviceStore.apply("glasses", "fullyBooted", false)
    }

    /**
     * The arm is registered before `connectGatt` so that the first callbacks find it. A missing
     * service makes `await` throw that IOException, and no answer within `requestTimeoutMs` throws
     * "connect_timeout".
     */
    private suspend fun open(device: BluetoothDevice, side: String): BluetoothGatt {
        val arm = Arm(side)
        arms[device.address] = arm
        val gatt = device.connectGatt(context, false, callback)
        withTimeoutOrNull(requestTimeoutMs) { arm.connected.await() }
            ?: throw BluetoothSdkException("connect_timeout", "G2 $side arm did not set up its link in time")
        return gatt
    }

    /** DevSettings authentication, pipe role and time sync, each answered by both arms. */
    suspend fun runAuthSequence() {
        // Each payload goes to left and then right, and each request waits for its answer, so all
        // arms finish auth before pipe role starts.
        for (payload in listOf(
            DevSettingsProto.authCmd(magicRandom),
            DevSettingsProto.pipeRoleChange(magicRandom),
            DevSettingsProto.timeSync(magicRandom),
        )) {
            listOfNotNull(leftGatt, rightGatt).forEach { request(it, SERVICE_DEV_SETTINGS, payload) }
        }
        Bridge.log("G2: authenticated")
    }

    suspend fun displayText(text: String) {
        // `displayedText` changes only after the arm answers, so a request that throws leaves it
        // as it was.
        request(main(), SERVICE_EVEN_HUB, EvenHubProto.createPageMessage(listOf(textContainer(text)), magicRandom = magicRandom))
        displayedText = text
    }

    /** The one full-screen text container that pages show text in. */
    private fun textContainer(text: String) = EvenHubProto.textContainerProperty(
        x = 0, y = 0, width = 576, height = 288, containerID = TEXT_CONTAINER_ID,
        containerName = "text", content = text,
    )

    suspend fun clearDisplay() {
        request(main(), SERVICE_EVEN_HUB, EvenHubProto.shutdownMessage())
        displayedText = null
    }

    suspend fun setMicEnabled(enabled: Boolean) {
        request(main(), SERVICE_EVEN_HUB, EvenHubProto.audioControlMessage(enabled, magicRandom))
        micEnabled = enabled
    }

    /** Re-sends what the glasses should show and hear, after they lost it. */
    suspend fun rebuildState() {
        // Uses a rebuild message, and only when a page is showing; the mic state is re-sent either
        // way.
        displayedText?.let { text ->
            request(main(), SERVICE_EVEN_HUB, EvenHubProto.rebuildPageMessage(listOf(textContainer(text)), magicRandom = magicRandom))
        }
        request(main(), SERVICE_EVEN_HUB, EvenHubProto.audioControlMessage(micEnabled, magicRandom))
    }

    suspend fun sendNotificationControls(config: NativeNotificationConfig, epoch: Long) {
        if (epoch != notificationEpoch) throw IOException("session_changed")
        // Sends a JSON object holding only "enabled", as UTF-8 bytes.
        request(right(), SERVICE_NOTIFICATION, JSONObject(mapOf("enabled" to config.enabled)).toString().toByteArray())
    }

    suspend fun pushNotificationToCentre(notification: Map<String, Any>) {
        // "delivered" is reported only after the right arm answers; a throwing request reports
        // nothing here.
        request(right(), SERVICE_NOTIFICATION, JSONObject(notification).toString().toByteArray())
        reportNotification(notification, "delivered", null)
    }

    fun reportNotification(notification: Map<String, Any>, status: String, reason: String?) {
        Bridge.sendTypedMessage("notification_status", mapOf("notification" to notification, "status" to status, "reason" to reason))
    }

    fun publishNotificationStatus() {
        val status = mapOf("submitted" to notificationSubmitted, "error" to notificationError)
        DeviceStore.apply("glasses", "notifications", status)
        Bridge.sendTypedMessage("notification_state", status)
    }

    private fun main() = leftGatt ?: throw IOException("not_connected")

    private fun right() = rightGatt ?: throw IOException("not_connected")

    /** Sends one message and waits for the arm's answer to it. */
    private suspend fun request(gatt: BluetoothGatt, serviceId: Byte, payload: ByteArray): ByteArray {
        // An arm dropped by a lost link or by `disconnect` fails the request at once.
        val arm = arms[gatt.device.address] ?: throw IOException("not_connected")
        val operation = when (serviceId) {
            SERVICE_DEV_SETTINGS -> "dev_settings"
            SERVICE_NOTIFICATION -> "notification"
            else -> "even_hub"
        }
        // The reply slot is registered before the first write, so an answer that arrives quickly
        // still finds it.
        val reply = CompletableDeferred<ByteArray>()
        // The lock covers id choice and all packet writes across both arms, so packets of two
        // messages never interleave. The wait for the answer is outside the lock, so the next
        // message can be sent meanwhile.
        sendLock.withLock {
            val syncId = (++nextSyncId and 0xFF)
            arm.replies[syncId] = reply
            // `written` is one slot per arm that `onCharacteristicWrite` completes, so each packet
            // must be confirmed before the next is written.
            for (packet in EvenBLETransport.buildPackets(syncId.toByte(), serviceId, payload)) {
                val written = CompletableDeferred<Boolean>()
                arm.written = written
                val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)
                    ?: throw IOException("no_write_characteristic")
                @Suppress("DEPRECATION")
                characteristic.value = packet
                @Suppress("DEPRECATION")
                if (!gatt.writeCharacteristic(characteristic)) throw IOException("ble_write_rejected")
                // No write callback in time ends the request as a timeout, and a non-success
                // status throws "ble_write_failed".
                if (!(withTimeoutOrNull(requestTimeoutMs) { written.await() } ?: timedOut(operation))) throw IOException("ble_write_failed")
            }
        }
        return withTimeoutOrNull(requestTimeoutMs) { reply.await() } ?: timedOut(operation)
    }

    private fun timedOut(operation: String): Nothing {
        onTimeout(operation)
        throw BluetoothSdkException("request_timeout", "$operation timed out waiting for the G2 glasses")
    }

    private val callback = object : BluetoothGattCallback() {
        // A drop is reported only if `arms` still held the arm. `disconnect` clears the map first,
        // so it raises no event.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && arms.remove(gatt.device.address) != null) {
                onEvent("disconnected", mapOf("address" to gatt.device.address))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val arm = arms[gatt.device.address] ?: return
            val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
            if (notify == null) {
                arm.connected.completeExceptionally(IOException("G2 ${arm.side} arm has no G2 service"))
                return
            }
            // Notifications are enabled before `connected` completes, so answers to the first
            // request can arrive.
            enableNotifications(gatt, notify)
            arm.connected.complete(Unit)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            arms[gatt.device.address]?.written?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A null value is ignored.
            @Suppress("DEPRECATION")
            onPacket(gatt, characteristic.value ?: return)
        }
    }

    /** Joins an answer's packets; the last one carries the CRC of the whole payload. */
    private fun onPacket(gatt: BluetoothGatt, packet: ByteArray) {
        val arm = arms[gatt.device.address] ?: return
        // A packet is ignored if it has fewer than 8 bytes or its first byte is not 0xAA. Byte 2
        // is the sync id, byte 3 the body length, byte 4 the packet count and byte 5 this packet's
        // serial. The body starts at byte 8 and is cut to what actually arrived.
        if (packet.size < 8 || packet[0] != 0xAA.toByte()) return
        val syncId = packet[2].toInt() and 0xFF
        val length = packet[3].toInt() and 0xFF
        val total = packet[4].toInt() and 0xFF
        val serial = packet[5].toInt() and 0xFF
        val body = packet.copyOfRange(8, minOf(packet.size, 8 + length))
        // Serial 1 starts a new answer, so leftovers of an unfinished one are dropped.
        if (serial == 1) arm.incoming.reset()
        if (serial < total) {
            arm.incoming.write(body)
            return
        }
        // The last packet ends with the CRC, low byte first. With a count of 3, packets 1 and 2
        // are added whole and packet 3 is added without its final 2 bytes.
        arm.incoming.write(body, 0, body.size - 2)
        val payload = arm.incoming.toByteArray()
        arm.incoming.reset()
        val crc = (body[body.size - 2].toInt() and 0xFF) or ((body[body.size - 1].toInt() and 0xFF) shl 8)
        // An answer whose sync id has no waiting request is discarded after it is joined.
        val reply = arm.replies.remove(syncId) ?: return
        if (crc == g2Crc16(payload)) reply.complete(payload) else reply.completeExceptionally(IOException("crc_mismatch"))
    }
}
