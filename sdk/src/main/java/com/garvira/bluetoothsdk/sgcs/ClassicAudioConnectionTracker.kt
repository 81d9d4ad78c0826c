package com.garvira.bluetoothsdk.sgcs

import java.util.Locale

/**
 * Returns the set of connected Classic audio profiles, or null while none is
 * connected and not every profile has reported its state yet.
 */
fun readyClassicAudioSnapshot(
    states: Map<ClassicAudioProfile, Boolean>,
): Set<ClassicAudioProfile>? {
    val connected = states.filterValues { it }.keys
    // With none connected, null while any profile has not reported; once every profile reports
    // false, an empty set.
    return if (connected.isEmpty() && states.size != ClassicAudioProfile.entries.size) {
        null
    } else {
        connected
    }
}

/** True only when every profile in the last connected set was reported
 * disconnecting within the window. */
fun wholeClassicDeviceDisconnecting(
    wereUp: Set<ClassicAudioProfile>,
    disconnectingAt: Map<ClassicAudioProfile, Long>,
    nowMs: Long,
    windowMs: Long,
): Boolean = wereUp.all { profile ->
    val at = disconnectingAt[profile]
    // A missing timestamp or one older than windowMs fails; an empty wereUp returns true.
    at != null && nowMs - at <= windowMs
}

internal fun String.normalizedBluetoothAddress(): String =
    trim().uppercase(Locale.ROOT)
