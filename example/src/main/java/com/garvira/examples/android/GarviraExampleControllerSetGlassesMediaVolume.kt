/*
 * Sends the volume request on the IO dispatcher, then stores the level, refreshes audio state and
 * logs the result's status code or "ok"; any throw instead puts the error message into the audio
 * panel status.
 */
package com.garvira.examples.android

import com.garvira.bluetoothsdk.GarviraBluetoothSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets glasses media volume and refreshes phone/glasses volume state for the audio panel.
 */
internal suspend fun GarviraExampleController.setGlassesMediaVolume(nextLevel: Int) {
  try {
    val result = withContext(Dispatchers.IO) {
      setGlassesMediaVolumeResult(nextLevel)
    }
    // The stored volume is the requested level, not a value read back from the result.
    state = state.copy(
      glassesVolume = nextLevel,
      audioPanelStatus = "Glasses volume: $nextLevel / ${GarviraBluetoothSdk.MAX_MEDIA_VOLUME}",
    )
    refreshAudioSystemState()
    addEvent("LIVE", "set glasses volume $nextLevel (${result.statusCode ?: "ok"})")
  } catch (error: Throwable) {
    state = state.copy(audioPanelStatus = "Glasses volume: ${error.message ?: "set failed"}")
    addEvent("TX", "set glasses volume failed: ${error.message ?: error.javaClass.simpleName}")
  }
}
