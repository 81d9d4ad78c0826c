/*
 * Process-wide holder for one GarviraLivePairingStateMachine, with every access synchronized on
 * this object, saving the machine's record to SharedPreferences and publishing its state to
 * DeviceStore and Bridge. ensureRestored loads the saved values on its first call only: it feeds
 * them to the machine, deletes the legacy keys, writes the current record and publishes. update
 * runs one machine input against a snapshot taken beforehand. It saves only if the record changed
 * and publishes only if the state changed.
 */
package com.garvira.bluetoothsdk.sgcs

import android.content.Context

import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.DeviceStore

object GarviraLivePairingStateStore {
    private const val PREFS = "garvira_live_owner"

    private var restored = false
    private var machine = GarviraLivePairingStateMachine()

    /**
     * Replaces the machine and clears the restored flag, so the next ensureRestored reads
     * preferences again; saved values are left in place.
     */
    @Synchronized
    internal fun resetForTest() {
        machine = GarviraLivePairingStateMachine()
        restored = false
    }

    val state: GarviraLivePairingState
        @Synchronized get() = machine.state

    val allowsAutomaticReconnect: Boolean
        @Synchronized get() = machine.allowsAutomaticReconnect

    val isPaused: Boolean
        @Synchronized get() = machine.isPaused

    val isRejected: Boolean
        @Synchronized get() = machine.state is GarviraLivePairingState.Rejected

    val verificationArmed: Boolean
        @Synchronized get() = machine.verificationArmed

    val awaitingTakeoverCheck: Boolean
        @Synchronized get() = machine.awaitingTakeoverCheck

    @Synchronized
    fun remainingPauseMs(nowMs: Long = System.currentTimeMillis()): Long = machine.remainingPauseMs(nowMs)

    @Synchronized
    fun ensureRestored(savedDeviceId: String, nowMs: Long = System.currentTimeMillis()): GarviraLivePairingTransition? {
        // Later calls republish the current state to DeviceStore without the pairing_state_changed
        // event and return null instead of a transition.
        if (restored) {
            publish(false)
            return null
        }
        restored = true
        val prefs = prefs()
        // With no context available, restore receives an empty map.
        val values = prefs?.all ?: emptyMap<String, Any?>()
        val transition = machine.restore(values, savedDeviceId, nowMs)
        // Legacy keys are deleted only after restore has read them; persist then writes the record
        // under the current keys.
        prefs?.edit()?.apply {
            GarviraLivePairingStateMachine.LEGACY_KEYS.forEach { remove(it) }
            apply()
        }
        persist()
        publish()
        Bridge.log("PAIRFLOW: pairing_state restore note=${transition.note} state=${describe()}")
        return transition
    }

    @Synchronized
    fun update(source: String, input: GarviraLivePairingStateMachine.() -> GarviraLivePairingTransition): GarviraLivePairingTransition {
        val before = machine.state
        // Snapshots are compared by equality, so an input that changes only the record is saved
        // but not published, and one that changes only the state is published but not saved.
        val beforeRecord = machine.persisted()
        val transition = machine.input()
        if (machine.persisted() != beforeRecord) persist()
        if (machine.state != before) publish()
        // A transition with an effect is logged even when the state stays the same.
        if (transition.effect != GarviraLivePairingEffect.NONE || machine.state != before) {
            Bridge.log("PAIRFLOW: pairing_state source=$source effect=${transition.effect} note=${transition.note} state=${describe()}")
        }
        return transition
    }

    @Synchronized
    fun describe(): String = when (val state = machine.state) {
        GarviraLivePairingState.Normal -> "normal"
        is GarviraLivePairingState.PairingMode -> "pairing_mode(window=${state.windowId}, endsAtMs=${state.endsAtMs})"
        GarviraLivePairingState.Rejected -> "pairing_rejected"
    }

    private fun persist() {
        val prefs = prefs() ?: return
        val editor = prefs.edit()
        // Clearing every known key first keeps keys left out of the new record from lingering.
        // Values other than Int, Long, String or Boolean are not written.
        GarviraLivePairingStateMachine.KEYS.forEach(editor::remove)
        machine.persisted().forEach { (key, value) ->
            when (value) {
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
            }
        }
        editor.apply()
    }

    /**
     * With emitEvent false only DeviceStore is updated.
     */
    private fun publish(emitEvent: Boolean = true) {
        val map = machine.state.toMap()
        DeviceStore.apply("glasses", "pairingState", map)
        if (emitEvent) Bridge.sendTypedMessage("pairing_state_changed", mapOf("state" to map))
    }

    /**
     * Returns null when Bridge has no context; persist then writes nothing.
     */
    private fun prefs() = Bridge.getContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
