package com.garvira.bluetoothsdk.sgcs

import android.bluetooth.BluetoothProfile

/** The Classic Bluetooth audio profiles the glasses offer. */
enum class ClassicAudioProfile(val profileId: Int, val label: String) {
    A2DP(BluetoothProfile.A2DP, "A2DP"),
    HEADSET(BluetoothProfile.HEADSET, "HFP"),
}

/** How far the glasses' Classic audio link has come, as kept in DeviceStore's `audioSetup`. */
data class GlassesAudioSetupState(
    val state: String,
    val connectedProfiles: Set<ClassicAudioProfile>,
) {
    fun toMap(): Map<String, Any> =
        mapOf("state" to state, "connectedProfiles" to ClassicAudioProfile.entries.filter { it in connectedProfiles }.map { it.label })

    companion object {
        /** Null unless the value is a map with a string `state`; unknown profile labels are dropped. */
        fun fromMap(value: Any?): GlassesAudioSetupState? {
            val map = value as? Map<*, *> ?: return null
            val state = map["state"] as? String ?: return null
            val labels = (map["connectedProfiles"] as? List<*>).orEmpty()
            return GlassesAudioSetupState(state, ClassicAudioProfile.entries.filter { it.label in labels }.toSet())
        }
    }
}
