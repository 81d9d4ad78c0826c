package com.garvira.bluetoothsdk.sgcs

import com.garvira.bluetoothsdk.DeviceManager

/** Rebuilds the G2 state, then publishes the current device state. */
private class MicRestarter(private val g: G2) { suspend operator fun invoke() { g.rebuildState(); DeviceManager.getInstance().sendCurrentState() } }
