package com.garvira.bluetoothsdk.sgcs

/**
 * Pairing-time Ready gate: during explicit pairing, Ready waits for pairing info (bounded by
 * [UNKNOWN_CAPABILITY_PAIRING_INFO_WAIT_MS]) and, for a secure target, for the bond and owner
 * commit ([GarviraLiveOwnerLossPolicy.shouldDeferReadyForBond]).
 */
object GarviraLivePairingReadinessPolicy {

    /** Secure-firmware refresh interval, in milliseconds (15 s). */
    const val SECURE_FIRMWARE_REFRESH_MS = 15_000L

    /** How long unknown capability waits for pairing info, in milliseconds (5 s). */
    const val UNKNOWN_CAPABILITY_PAIRING_INFO_WAIT_MS = 5_000L

    /**
     * Secure unit = the selected capability when one is known, falling back to the session's
     * pairing-info secure report.
     */
    fun isSecurePairingTarget(
        selectedCapability: Boolean?,
        sessionPairingInfoSecure: Boolean?,
    ): Boolean = selectedCapability ?: (sessionPairingInfoSecure == true)

    /**
     * The checks run in a fixed order. Non-explicit pairing is READY at once, then unknown
     * capability waits, then the bond and owner gate applies.
     */
    fun readiness(
        explicitPairing: Boolean,
        selectedCapability: Boolean?,
        sessionPairingInfoSecure: Boolean?,
        unknownCapabilityWaitExpired: Boolean,
        bondState: Int?,
        ownerCommitted: Boolean,
    ): Readiness {
        if (!explicitPairing) return Readiness.READY
        // This waits only while both sources are unknown. After the wait expires,
        // isSecurePairingTarget treats the target as non-secure, so the result is READY.
        if (selectedCapability == null && sessionPairingInfoSecure == null && !unknownCapabilityWaitExpired) {
            return Readiness.AWAIT_PAIRING_INFO
        }
        // A known selectedCapability takes precedence over the session's pairing-info report, even
        // when the two disagree.
        return if (GarviraLiveOwnerLossPolicy.shouldDeferReadyForBond(isSecurePairingTarget(selectedCapability, sessionPairingInfoSecure), bondState, ownerCommitted)) {
            Readiness.AWAIT_OWNER_COMMIT
        } else {
            Readiness.READY
        }
    }

    /** Secure-firmware flag after a ready session: unknown (null) once pairing info was seen, else false. */
    fun secureFirmwareAfterReadySession(pairingInfoSeen: Boolean): Boolean? =
        if (pairingInfoSeen) null else false

    /** Outcome of the Ready gate. */
    enum class Readiness { READY, AWAIT_PAIRING_INFO, AWAIT_OWNER_COMMIT }
}
