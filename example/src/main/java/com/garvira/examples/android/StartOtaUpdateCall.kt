/*
 * Starts an OTA update through the SDK and returns its start acknowledgement.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.OtaStartAckEvent

internal suspend fun GarviraExampleController.startOtaUpdateCall(): OtaStartAckEvent {
    return garviraBluetoothSdk.startOtaUpdate()
}
