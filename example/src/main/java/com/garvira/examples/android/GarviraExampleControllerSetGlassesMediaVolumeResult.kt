package com.garvira.examples.android

import com.garvira.bluetoothsdk.GlassesMediaVolumeSetResult

/**
 * Sends one glasses media-volume set request and returns the SDK result.
 */
internal suspend fun GarviraExampleController.setGlassesMediaVolumeResult(nextLevel: Int): GlassesMediaVolumeSetResult = garviraBluetoothSdk.setGlassesMediaVolume(nextLevel)
