package com.garvira.bluetoothsdk

import com.garvira.bluetoothsdk.sgcs.GlassesAudioSetupState

/**
 * Null whenever GlassesAudioSetupState.fromMap returns null.
 */
internal fun audioSetupValue(values: Map<String, Any?>) =
    GlassesAudioSetupState.fromMap(values["audioSetup"])?.toMap()

/**
 * Reads the `pairingState` entry; returns null unless it is a map with a string `state`.
 * Numeric `windowId` and `endsAtMs` are copied as Int and Long when present.
 */
internal fun pairingStateValue(values: Map<String, Any?>): Map<String, Any>? {
    val raw = values["pairingState"] as? Map<*, *> ?: return null
    val state = raw["state"] as? String ?: return null
    val result = mutableMapOf<String, Any>("state" to state)
    (raw["windowId"] as? Number)?.let { result["windowId"] = it.toInt() }
    (raw["endsAtMs"] as? Number)?.let { result["endsAtMs"] = it.toLong() }
    return result
}
