// Part of the glasses stand-ins: the GATT service each stand-in radio offers the phone.
package com.garvira.stubs.glasses

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID

internal val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** A primary service with one characteristic the phone writes and one the glasses notify on. */
internal fun messageService(service: UUID, write: UUID, notify: UUID) =
    BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(
            BluetoothGattCharacteristic(
                write, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        addCharacteristic(
            BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            },
        )
    }
