/*
 * Models the three pairing states and flattens each into a string-keyed map whose "state" entry
 * names it, adding window id and deadline only for pairing mode.
 */
package com.garvira.bluetoothsdk.sgcs

sealed class GarviraLivePairingState {
    object Normal : GarviraLivePairingState()
    data class PairingMode(val windowId: Int, val endsAtMs: Long) : GarviraLivePairingState()
    object Rejected : GarviraLivePairingState()

    fun toMap(): Map<String, Any> = when (this) {
        Normal -> mapOf("state" to "normal")
        is PairingMode -> mapOf("state" to "pairing_mode", "windowId" to windowId, "endsAtMs" to endsAtMs)
        Rejected -> mapOf("state" to "pairing_rejected")
    }
}
