package com.garvira.bluetoothsdk.sgcs

/** What the driver must do after a pairing-state input. */
enum class GarviraLivePairingEffect { NONE, PAUSE, RESUME, REJECT }

/** The outcome of one pairing-state input: its effect, whether the state changed, and why. */
data class GarviraLivePairingTransition(
    val effect: GarviraLivePairingEffect,
    val changed: Boolean,
    val note: String,
)
