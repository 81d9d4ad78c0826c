/*
 * Toggles one touch gesture's default behavior through the SDK and returns the settings
 * acknowledgement.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.SettingsAckEvent
import com.garvira.bluetoothsdk.TouchGesture

internal suspend fun GarviraExampleController.setTouchGestureAck(gesture: TouchGesture, enabled: Boolean): SettingsAckEvent {
    return garviraBluetoothSdk.setTouchGestureDefaultBehaviorEnabled(gesture, enabled)
}
