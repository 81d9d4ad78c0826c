/*
 * Turns on notifications for a characteristic; the drivers call it after service discovery.
 */
package com.garvira.bluetoothsdk.sgcs

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

/**
 * The standard Client Characteristic Configuration descriptor (0x2902).
 */
private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** Turns on the glasses' notifications on [characteristic], locally and in its CCCD. */
@SuppressLint("MissingPermission")
internal fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
    gatt.setCharacteristicNotification(characteristic, true)
    // With no such descriptor, only the local switch is set. The descriptor write is started but
    // not awaited.
    characteristic.getDescriptor(CCCD_UUID)?.let {
        @Suppress("DEPRECATION")
        it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        gatt.writeDescriptor(it)
    }
}
