/*
 * Checks the Garvira Live pairing state machine, its process-wide store, and the owner-loss and
 * readiness policies under Robolectric, which backs Bridge and SharedPreferences. setUp
 * initialises Bridge, records each message it sends in messages and resets the store, so store
 * tests start with no restored record. Machine tests build their own
 * GarviraLivePairingStateMachine.
 */
package com.garvira.bluetoothsdk.sgcs

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.DeviceManager
import com.garvira.bluetoothsdk.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingStateTest {
    private val messages = mutableListOf<Pair<String, Map<String, Any?>>>()

    @Before
    fun setUp() {
        Bridge.init(RuntimeEnvironment.getApplication())
        Bridge.addListener { type, body -> messages += type to body }
        GarviraLivePairingStateStore.resetForTest()
    }

    @Test
    fun pausePersistsPublishesAndRestoresAfterRestart() {
        GarviraLivePairingStateStore.ensureRestored("AA:BB", nowMs = 1_000)
        val pause = GarviraLivePairingStateStore.update("advert") {
            // A 60_000 window entered at 1_000 publishes an end of 91_000 and persists a 90_000
            // pause, which is 30_000 beyond the window.
            onEnteringPairingMode(60_000, 7, ownerRetained = true, explicitAttempt = false, deviceId = "AA:BB", nowMs = 1_000)
        }
        assertEquals(GarviraLivePairingEffect.PAUSE, pause.effect)
        val published = mapOf("state" to "pairing_mode", "windowId" to 7, "endsAtMs" to 91_000L)
        assertEquals(published, DeviceStore.get("glasses", "pairingState"))
        assertEquals("pairing_state_changed" to mapOf("state" to published), messages.last())

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("garvira_live_owner", Context.MODE_PRIVATE)
        assertEquals(90_000L, prefs.getLong(GarviraLivePairingStateMachine.KEY_PAUSE_MS, 0))

        GarviraLivePairingStateStore.resetForTest()
        // After the simulated restart at 31_000, the record comes back with 91_000 - 31_000 =
        // 60_000 left, and automatic reconnect stays off.
        val restored = GarviraLivePairingStateStore.ensureRestored("AA:BB", nowMs = 31_000)
        assertEquals(GarviraLivePairingEffect.PAUSE, restored!!.effect)
        assertEquals(60_000L, GarviraLivePairingStateStore.remainingPauseMs(31_000))
        assertFalse(GarviraLivePairingStateStore.allowsAutomaticReconnect)
    }

    @Test
    fun restoreDropsRecordOfOtherGlassesAndMigratesLegacyStandDown() {
        val machine = GarviraLivePairingStateMachine()
        // A record for other glasses is discarded: the state returns to Normal, the new id is
        // taken and no change is reported.
        val other = machine.restore(mapOf(GarviraLivePairingStateMachine.KEY_DEVICE_ID to "OLD", GarviraLivePairingStateMachine.KEY_STATE to "pairing_rejected"), "NEW", 0)
        assertEquals(GarviraLivePairingState.Normal, machine.state)
        assertEquals("NEW", machine.deviceId)
        assertFalse(other.changed)

        // The legacy key alone, with no state key, still restores as a rejection.
        val legacy = machine.restore(mapOf(GarviraLivePairingStateMachine.LEGACY_REJECTION_PHASE_KEY to "stood_down"), "", 0)
        assertEquals(GarviraLivePairingEffect.REJECT, legacy.effect)

        // A window that ended at 10_000 restores at 20_000 with no effect, but its id is kept as
        // the ended window.
        val expired = machine.restore(
            mapOf(GarviraLivePairingStateMachine.KEY_STATE to "pairing_mode", GarviraLivePairingStateMachine.KEY_WINDOW_ID to 3,
                GarviraLivePairingStateMachine.KEY_ENDS_AT_MS to 10_000L, GarviraLivePairingStateMachine.KEY_PAUSE_MS to 5_000L), "", 20_000)
        assertEquals(GarviraLivePairingEffect.NONE, expired.effect)
        assertEquals(3, machine.endedWindowId)
    }

    @Test
    fun clearedFlagResumesOnlyAfterGraceAndArmsOneVerification() {
        val machine = GarviraLivePairingStateMachine()
        machine.onEnteringPairingMode(null, 4, ownerRetained = true, explicitAttempt = false, deviceId = "", nowMs = 1_000)
        // With no window length, a cleared flag at 3_500 does not yet resume, and at 4_000 it
        // does.
        assertEquals(GarviraLivePairingEffect.NONE, machine.onAdvertisement(false, false, null, 3_500).effect)
        assertEquals(GarviraLivePairingEffect.RESUME, machine.onAdvertisement(false, false, null, 4_000).effect)
        // An owner change with a generation arms one verification, so the next secure-firmware
        // auth rejection rejects. An explicit session that succeeds then returns the machine to
        // Normal.
        machine.onAdvertisement(false, ownerChanged = true, generation = 4, nowMs = 5_000)
        assertTrue(machine.verificationArmed)
        assertEquals(GarviraLivePairingEffect.REJECT, machine.onAuthRejection(secureFirmware = true, explicitAttempt = false, nowMs = 6_000).effect)
        assertEquals(GarviraLivePairingState.Rejected, machine.state)
        assertEquals("explicit pair succeeded", machine.onSessionReady(explicitAttempt = true).note)
        assertEquals(GarviraLivePairingState.Normal, machine.state)
    }

    @Test
    fun currentStatePublishesNormalisedPairingStateAndAudioSetup() {
        // The stored values use Double and Int. The published state converts them to an Int
        // windowId and a Long endsAtMs, and it drops the unknown profile X.
        DeviceStore.apply("glasses", "pairingState", mapOf("state" to "pairing_mode", "windowId" to 2.0, "endsAtMs" to 9))
        DeviceStore.apply("glasses", "audioSetup", mapOf("state" to "ready", "connectedProfiles" to listOf("A2DP", "X")))
        DeviceManager.getInstance().sendCurrentState()
        val glasses = messages.last { it.first == "current_state" }.second["glasses"] as Map<*, *>
        assertEquals(mapOf("state" to "pairing_mode", "windowId" to 2, "endsAtMs" to 9L), glasses["pairingState"])
        assertEquals(mapOf("state" to "ready", "connectedProfiles" to listOf("A2DP")), glasses["audioSetup"])
        // DeviceStore outlives the test, so the audio entry is cleared for the tests that follow.
        DeviceStore.apply("glasses", "audioSetup", null)
    }

    @Test
    fun entryWithoutWindowOrOwnerRejectsAtOnce() {
        val machine = GarviraLivePairingStateMachine()
        // With no window, no window id, no retained owner and no explicit attempt, entry rejects
        // at once. An explicit attempt gets no effect, and forgetting leaves the device id empty.
        assertEquals(GarviraLivePairingEffect.REJECT, machine.onEnteringPairingMode(null, null, false, false, "", 0).effect)
        assertEquals(GarviraLivePairingEffect.NONE, machine.onEnteringPairingMode(null, null, false, true, "X", 0).effect)
        assertEquals(GarviraLivePairingEffect.NONE, machine.onForget().effect)
        assertEquals("", machine.deviceId)
    }

    @Test
    fun rejectionStreakNeedsThreeRejectionsOverFortyFiveSeconds() {
        val streak = GarviraLiveOwnerLossPolicy.OwnerRejectionStreak()
        // Rejections from 0 to 20_000 are not enough. The one at 50_000, with the recorded
        // rejections spanning 50_000 ms, completes the streak, and one at 141_000 does not.
        assertFalse(streak.record(0))
        assertFalse(streak.record(1_000))
        assertFalse(streak.record(10_000))
        assertFalse(streak.record(20_000))
        assertTrue(streak.record(50_000))
        assertFalse(streak.record(141_000))
    }

    @Test
    fun ownerLossAndReadinessPolicies() {
        // The limit is inclusive: 15_000 counts, 15_001 does not, and null does not.
        assertTrue(GarviraLiveOwnerLossPolicy.isOwnerRejectionOnBondRemoved(12, 10, false, false, false, 15_000, true))
        assertFalse(GarviraLiveOwnerLossPolicy.isOwnerRejectionOnBondRemoved(12, 10, false, false, false, 15_001, true))
        assertFalse(GarviraLiveOwnerLossPolicy.isOwnerRejectionOnBondRemoved(12, 10, false, false, false, null, true))
        assertEquals(60_000L, GarviraLiveOwnerLossPolicy.persistedYieldRemainingMs(160_000, 100_000, 150_000))
        assertEquals(0L, GarviraLiveOwnerLossPolicy.persistedYieldRemainingMs(300_000, 100_000, 150_000))
        // Flipping only the fourth argument moves readiness from awaiting pairing info to READY.
        // The third combination of arguments awaits an owner commit.
        assertEquals(GarviraLivePairingReadinessPolicy.Readiness.AWAIT_PAIRING_INFO,
            GarviraLivePairingReadinessPolicy.readiness(true, null, null, false, null, false))
        assertEquals(GarviraLivePairingReadinessPolicy.Readiness.READY,
            GarviraLivePairingReadinessPolicy.readiness(true, null, null, true, null, false))
        assertEquals(GarviraLivePairingReadinessPolicy.Readiness.AWAIT_OWNER_COMMIT,
            GarviraLivePairingReadinessPolicy.readiness(true, true, false, false, 12, false))
    }
}
