package com.garvira.bluetoothsdk.sgcs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

/**
 * Pure rules for detecting that secure-firmware glasses have rejected this phone as owner.
 *
 * Two signals are classified as ownership rejection:
 *  - a GATT status of `GATT_INSUFFICIENT_ENCRYPTION` or `GATT_INSUFFICIENT_AUTHENTICATION`
 *    ([isOwnerRejectionOnGattError]);
 *  - `BOND_BONDED -> BOND_NONE` shortly after an auto-reconnect link came up
 *    ([isOwnerRejectionOnBondRemoved]).
 *
 * [OwnerRejectionStreak] counts successive rejections so the caller can stand down instead of
 * reconnecting again and again.
 */
object GarviraLiveOwnerLossPolicy {
    /** Consecutive ownership rejections needed before standing down. */
    const val REJECTIONS_TO_STAND_DOWN = 3

    /**
     * Minimum wall-clock span, in milliseconds (45 s), between the first and last rejection of the
     * streak before it counts as reached.
     */
    const val MIN_REJECTION_SPAN_MS = 45_000L

    /**
     * Maximum gap, in milliseconds (90 s), since the last rejection that still counts as one
     * unbroken streak. A longer gap restarts the streak.
     */
    const val REJECTION_STREAK_GAP_MS = 90_000L

    /**
     * Rejections closer together than this, in milliseconds (2 s), belong to the same attempt, so
     * they must not double-count toward the streak. Compared against the time since the LAST
     * rejection, so a steady retry loop stays one streak while a lull longer than
     * [REJECTION_STREAK_GAP_MS] starts a fresh one.
     */
    const val SAME_ATTEMPT_MS = 2_000L

    /**
     * Window, in milliseconds (15 s), after an auto-reconnect link came up in which a bond removal
     * counts as an ownership rejection.
     */
    const val BOND_REMOVED_AFTER_RECONNECT_MS = 15_000L

    /** Length, in milliseconds (40 s), of the secure-bond wait ([shouldRunSecureBondWait]). */
    const val SECURE_BOND_WAIT_MS = 40_000L

    /** GATT statuses that signal an ownership rejection. */
    fun isOwnerRejectionStatus(status: Int): Boolean =
        status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ||
            status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION

    /**
     * Classifies a GATT status from secure firmware as ownership rejection — never during manual
     * pairing.
     */
    fun isOwnerRejectionOnGattError(status: Int, manualPairing: Boolean, secureFirmware: Boolean): Boolean =
        secureFirmware && !manualPairing && isOwnerRejectionStatus(status)

    /**
     * During manual pairing, a rejection status while still bonded means the existing bond is
     * stale.
     */
    fun isStaleBondDuringPairing(status: Int, manualPairing: Boolean, bonded: Boolean): Boolean =
        manualPairing && bonded && isOwnerRejectionStatus(status)

    /**
     * Classifies `BondStateChange: BOND_BONDED -> BOND_NONE` as secure firmware removing our key —
     * not when killed, during an unpair in progress or during manual pairing, and only within
     * [BOND_REMOVED_AFTER_RECONNECT_MS] of an auto-reconnect link coming up.
     */
    fun isOwnerRejectionOnBondRemoved(
        previousBondState: Int,
        bondState: Int,
        killed: Boolean,
        unpairInProgress: Boolean,
        manualPairing: Boolean,
        msSinceAutoReconnectLink: Long?,
        secureFirmware: Boolean,
    ): Boolean {
        if (!secureFirmware || killed || unpairInProgress || manualPairing) return false
        // Only a drop from BOND_BONDED straight to BOND_NONE counts. Any other bond transition is
        // not a rejection.
        if (previousBondState != BluetoothDevice.BOND_BONDED || bondState != BluetoothDevice.BOND_NONE) return false
        // A null timestamp means the link was never seen coming up, so the drop can't be tied to
        // a fresh rejection and is not treated as one.
        val sinceLink = msSinceAutoReconnectLink ?: return false
        // The window is inclusive at both ends, so 15_000 counts and 15_001 does not. A negative
        // span, where the link came up after the reading, never counts.
        return sinceLink in 0..BOND_REMOVED_AFTER_RECONNECT_MS
    }

    /**
     * Counts consecutive secure-firmware ownership rejections so the caller can detect that the
     * glasses keep rejecting this phone.
     */
    class OwnerRejectionStreak {
        /**
         * count is 0 exactly when no streak is open. The two timestamps are meaningful only while
         * count is above 0.
         */
        private var count = 0
        private var firstAtMs = 0L
        private var lastAtMs = 0L

        /**
         * Records one ownership-rejection observation. Returns `true` once the streak has reached
         * [REJECTIONS_TO_STAND_DOWN] AND spans at least [MIN_REJECTION_SPAN_MS]. A gap longer than
         * [REJECTION_STREAK_GAP_MS] restarts the streak before counting this observation.
         */
        @Synchronized
        fun record(nowMs: Long): Boolean {
            // Same attempt as the last rejection: don't count it again. After a lull longer than
            // the streak gap, start a new streak instead of adding to the stale count.
            if (count > 0 && nowMs - lastAtMs <= SAME_ATTEMPT_MS) return reached(nowMs)
            // The gap is measured from the last rejection. For example, with the last at 10 s and
            // the next at 101 s, the 91 s gap exceeds 90 s, so the count restarts and this call
            // becomes the first of a new streak.
            if (count > 0 && nowMs - lastAtMs > REJECTION_STREAK_GAP_MS) count = 0
            // firstAtMs is set only at the start of a streak, so the span always runs from the
            // streak's first counted rejection.
            if (count == 0) firstAtMs = nowMs
            count++
            lastAtMs = nowMs
            // Rejections at 0, 10 s and 20 s give a count of 3, but the span is only 20 s, so this
            // returns false. A fourth rejection at 50 s spans 50 s (at least 45 s) and returns
            // true.
            return reached(nowMs)
        }

        @Synchronized
        fun reset() {
            // After reset, the next record starts a fresh streak whatever time has passed.
            count = 0
            firstAtMs = 0L
            lastAtMs = 0L
        }

        /**
         * This uses the caller's nowMs rather than lastAtMs. A same-attempt call made just after
         * the 45 s span can therefore return true even though the count did not change.
         */
        private fun reached(nowMs: Long): Boolean =
            count >= REJECTIONS_TO_STAND_DOWN && nowMs - firstAtMs >= MIN_REJECTION_SPAN_MS
    }

    /** Margin added to the pairing window when yielding ([yieldMs]). */
    const val PAIRING_RESUME_MARGIN_MS = 30_000L

    /** The pairing window assumed when none is given (120 s). */
    const val DEFAULT_PAIRING_WINDOW_MS = 120_000L

    /** Yield duration for an explicit power-on-to-pair, given the advertised window and margin. */
    fun yieldMs(windowMs: Long): Long =
        (if (windowMs > 0) windowMs else DEFAULT_PAIRING_WINDOW_MS) + PAIRING_RESUME_MARGIN_MS

    /**
     * Remaining time of a persisted yield, or 0 when none is set, it has passed, or the stored
     * deadline lies further ahead than the pause itself.
     */
    fun persistedYieldRemainingMs(untilWallMs: Long, nowWallMs: Long, pauseMs: Long): Long {
        // A zero or negative deadline or pause means no yield is stored.
        if (untilWallMs <= 0L || pauseMs <= 0L) return 0L
        val remaining = untilWallMs - nowWallMs
        // With a pause of 150_000 and a deadline 60_000 ahead, this returns 60_000. With a
        // deadline 200_000 ahead, it returns 0 instead of clamping, because a remainder longer
        // than the pause itself is rejected.
        return if (remaining > 0L && remaining <= pauseMs) remaining else 0L
    }

    /** Saved glasses in pairing mode, outside explicit pairing, mean standing down. */
    fun shouldStandDownInsteadOfReconnect(
        pairingMode: Boolean,
        savedGlasses: Boolean,
        explicitPairing: Boolean,
    ): Boolean = pairingMode && savedGlasses && !explicitPairing

    /** Unsaved secure glasses that are not discoverable for pairing are ignored outside reconnect scans. */
    fun shouldIgnoreNotPairable(
        savedGlasses: Boolean,
        reconnectScan: Boolean,
        secureTrailer: Boolean,
        pairingDiscoverable: Boolean,
    ): Boolean = !savedGlasses && !reconnectScan && secureTrailer && !pairingDiscoverable

    /** The bond is removed unless the glasses keep the former owner's keys. */
    fun removesBondWhenGlassesLetGo(glassesKeepFormerOwnerKeys: Boolean): Boolean =
        !glassesKeepFormerOwnerKeys

    /** Whether the pairing info confirms this phone as owner. */
    fun pairingInfoConfirmsOwner(ownerCommitted: Boolean): Boolean = ownerCommitted

    /**
     * READY for a secure target needs an ESTABLISHED bond AND an owner commit confirmed by
     * [pairingInfoConfirmsOwner] — neither side may short-circuit the other.
     */
    fun shouldDeferReadyForBond(
        securePairingTarget: Boolean,
        bondState: Int?,
        ownerCommitted: Boolean,
    ): Boolean = securePairingTarget && (bondState != BluetoothDevice.BOND_BONDED || !pairingInfoConfirmsOwner(ownerCommitted))

    /**
     * Audio marks READY outside explicit pairing; during explicit pairing only when the bond gate
     * ([shouldDeferReadyForBond]) does not defer it.
     */
    fun shouldMarkReadyFromAudio(
        explicitPairing: Boolean,
        securePairingTarget: Boolean,
        bondState: Int?,
        ownerCommitted: Boolean,
    ): Boolean = !explicitPairing || !shouldDeferReadyForBond(securePairingTarget, bondState, ownerCommitted)

    /** The secure-bond wait runs only during explicit pairing with a secure target. */
    fun shouldRunSecureBondWait(
        explicitPairing: Boolean,
        securePairingTarget: Boolean,
    ): Boolean = explicitPairing && securePairingTarget

    /**
     * During explicit pairing with a secure target, the CTKD bond is deferred while the glasses
     * are not bonded and no pairing info has been seen yet.
     */
    fun shouldDeferCtkdBond(
        explicitPairing: Boolean,
        secureTarget: Boolean,
        bondState: Int,
        pairingInfoSeen: Boolean,
    ): Boolean = explicitPairing && secureTarget && bondState != BluetoothDevice.BOND_BONDED && !pairingInfoSeen

    /** Only explicit pairing with a secure target sends a pair select. */
    fun shouldSendPairSelect(
        explicitPairing: Boolean,
        securePairingTarget: Boolean,
    ): Boolean = explicitPairing && securePairingTarget
}
