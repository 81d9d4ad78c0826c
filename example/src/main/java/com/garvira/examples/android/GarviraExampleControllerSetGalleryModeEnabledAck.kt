package com.garvira.examples.android

import com.garvira.bluetoothsdk.SettingsAckEvent

/**
 * Sets gallery mode and returns the settings ack event.
 */
internal suspend fun GarviraExampleController.setGalleryModeEnabledAck(enabled: Boolean): SettingsAckEvent = garviraBluetoothSdk.setGalleryModeEnabled(enabled)
