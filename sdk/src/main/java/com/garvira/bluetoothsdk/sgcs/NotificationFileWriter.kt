/*
 * Sends a ready-made packet list over BLE one packet at a time. Before each write it checks that
 * the coroutine is still active and that G2's right connection is still the target one. Any failed
 * check or rejected write throws, so the remaining packets are not sent.
 */
package com.garvira.bluetoothsdk.sgcs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Writes notification file packets to the right-side characteristic, aborting if the connection changes. */
private class NotificationFileWriter(
    private val packets: List<ByteArray>,
    private val g: G2,
    private val targetGatt: BluetoothGatt,
    private val targetChar: BluetoothGattCharacteristic,
) {
    suspend operator fun invoke() = packets.forEach { packet ->
        currentCoroutineContext().ensureActive()
        if (g.rightGatt !== targetGatt) throw IOException("connection_changed")
        @Suppress("DEPRECATION")
        targetChar.value = packet
        @Suppress("DEPRECATION")
        targetChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        @Suppress("DEPRECATION")
        if (!targetGatt.writeCharacteristic(targetChar)) throw IOException("ble_write_rejected")
        // Packets are written without response, so this fixed gap is the only pacing between
        // writes.
        Thread.sleep(g.BLE_PACKET_GAP_MS)
    }
}
