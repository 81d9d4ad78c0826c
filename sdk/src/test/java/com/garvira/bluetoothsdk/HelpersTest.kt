/*
 * Pins the behaviour of small standalone helpers from the device, network, Classic audio, MTU,
 * audio queue, PCM and speech-to-text code with plain JUnit assertions. Each test builds its own
 * inputs. Several tests feed data over more than one call to check what a helper carries between
 * calls.
 */
package com.garvira.bluetoothsdk

import com.garvira.bluetoothsdk.sgcs.ClassicAudioProfile
import com.garvira.bluetoothsdk.sgcs.GarviraLiveMtuSetupGate
import com.garvira.bluetoothsdk.sgcs.readyClassicAudioSnapshot
import com.garvira.bluetoothsdk.sgcs.wholeClassicDeviceDisconnecting
import com.garvira.bluetoothsdk.stt.BoundedAudioQueue
import com.garvira.bluetoothsdk.stt.PcmFrameAssembler
import com.garvira.bluetoothsdk.stt.SpeechActivityEngine
import com.garvira.bluetoothsdk.stt.SpeechFrameClassifier
import com.garvira.bluetoothsdk.stt.SttTextFormatter
import com.garvira.bluetoothsdk.utils.audio.Pcm16ByteCarry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun deviceMapRoundTripAndFallbacks() {
        // The blank address and the empty pairing code are expected to drop out of the map and to
        // come back from fromMap as null.
        val device = Device(DeviceModel.Z100, "A1", address = " ", rssi = -40, pairingCode = "")
        val map = device.toMap()
        assertEquals(mapOf("id" to "Vuzix Z100:A1", "model" to "Vuzix Z100", "name" to "A1", "rssi" to -40), map)
        assertEquals(device.copy(address = null, pairingCode = null), Device.fromMap(map))
        // The lowercase display name falls back to GARVIRA_LIVE. With model x, a Double rssi of
        // 3.7 is truncated to 3.
        assertEquals(DeviceModel.GARVIRA_LIVE, Device.fromMap(mapOf("model" to "vuzix z100", "name" to "B", "rssi" to 3.7))!!.model)
        assertEquals(3, Device.fromMap(mapOf("model" to "x", "name" to "B", "rssi" to 3.7))!!.rssi)
        assertNull(Device.fromMap(mapOf("model" to "NIMO")))
    }

    @Test
    fun buttonPhotoSizeFallsBackToMedium() {
        assertEquals(ButtonPhotoSize.MAX, ButtonPhotoSize.fromValue("max"))
        assertEquals(ButtonPhotoSize.MEDIUM, ButtonPhotoSize.fromValue("huge"))
    }

    @Test
    fun networkDiagnosticsMatchesOnlyPresentNetworks() {
        val result = networkDiagnostics(5, "wifi", "wifi", null) { mapOf("internet" to (it == "wifi")) }
        assertEquals(true, result["processBoundMatchesActive"])
        assertEquals(false, result["activeNetworkMatchesGlassesLocal"])
        assertEquals(mapOf("present" to false, "capabilities" to null), result["glassesLocal"])
        assertEquals(false, networkDiagnostics<String>(0, null, null, null) { emptyMap() }["processBoundMatchesActive"])
    }

    @Test
    fun classicAudioSnapshotWaitsForEveryProfile() {
        // A map that lacks some profiles gives null while nothing it reports is connected, but one
        // connected profile already gives a set.
        assertNull(readyClassicAudioSnapshot(mapOf(ClassicAudioProfile.A2DP to false)))
        assertEquals(emptySet<ClassicAudioProfile>(), readyClassicAudioSnapshot(ClassicAudioProfile.entries.associateWith { false }))
        assertEquals(setOf(ClassicAudioProfile.A2DP), readyClassicAudioSnapshot(mapOf(ClassicAudioProfile.A2DP to true)))
        val up = setOf(ClassicAudioProfile.A2DP, ClassicAudioProfile.HEADSET)
        // Stamps at 900 checked at 1_000 with 100 still count, so a gap equal to 100 qualifies.
        // One profile without a stamp keeps the device from counting.
        assertTrue(wholeClassicDeviceDisconnecting(up, up.associateWith { 900L }, 1_000, 100))
        assertFalse(wholeClassicDeviceDisconnecting(up, mapOf(ClassicAudioProfile.A2DP to 900L), 1_000, 100))
    }

    @Test
    fun mtuGateCompletesOnlyLatestAttemptOnce() {
        val gate = GarviraLiveMtuSetupGate()
        // The second attempt supersedes the first and can complete only once.
        val first = gate.begin()
        val second = gate.begin()
        assertFalse(gate.complete(first))
        assertTrue(gate.complete(second))
        assertFalse(gate.complete(second))
    }

    @Test
    fun audioQueueDropsOldestAudioButKeepsControl() {
        // The limit is expected to count audio items only. After a1, c1 and a2 the queue holds
        // three, and a3 evicts the oldest audio item, a1, which offer returns.
        val queue = BoundedAudioQueue<String>(2) { it.startsWith("a") }
        queue.offer("a1"); queue.offer("c1"); queue.offer("a2")
        assertEquals("a1", queue.offer("a3"))
        assertEquals(listOf("c1", "a2", "a3"), queue.drain())
        assertNull(queue.poll(1))
    }

    @Test
    fun frameAssemblerCarriesSplitSamplesAcrossPushes() {
        val frames = mutableListOf<FloatArray>()
        val assembler = PcmFrameAssembler(2)
        // 00 80 is the little-endian sample -32768, which scales to -1. FF waits as half a sample,
        // and pendingSamples counts only whole samples.
        assembler.push(byteArrayOf(0x00, 0x80.toByte(), 0xFF.toByte())) { frames += it.copyOf() }
        assertEquals(1, assembler.pendingSamples)
        // FF 7F makes 32767, which scales to 32767/32768 and completes the only frame.
        assembler.push(byteArrayOf(0x7F)) { frames += it.copyOf() }
        assertArrayEquals(floatArrayOf(-1f, 32767f / 32768f), frames.single(), 0f)
    }

    @Test
    fun speechEngineEmitsTransitionsAndFillsSilenceWhileSpeaking() {
        val events = mutableListOf<Pair<Boolean, Long>>()
        var loud = true
        // Zero frames still read as speech for the first two after sound, so silence is recognised
        // from the third.
        val classifier = object : SpeechFrameClassifier {
            var silentFrames = 0
            override fun accept(frame: FloatArray): Boolean {
                if (frame.any { it != 0f }) return loud.also { silentFrames = 0 }
                return ++silentFrames < 3
            }
            override fun release() {}
        }
        val engine = SpeechActivityEngine(classifier, 300, { s, ms -> events += s to ms }, startedAtMs = 0)
        engine.onAudio(ByteArray(1024) { if (it % 2 == 1) 0x20 else 0 }, 10)
        assertEquals(listOf(true to 0L), events)
        assertEquals(100L, engine.nextWakeDelayMs(10))
        // At 50 the idle time is not yet enough. By 200 the end is reported at 300, and after that
        // no wake is asked for.
        engine.onIdle(50)
        assertEquals(1, events.size)
        engine.onIdle(200)
        assertEquals(listOf(true to 0L, false to 300L), events)
        assertNull(engine.nextWakeDelayMs(200))
    }

    @Test
    fun sttCasingFollowsTokens() {
        assertEquals(SttTextFormatter.Casing.LOWERCASE, SttTextFormatter.casingForTokens(sequenceOf("<unk> 0", "HELLO 1")))
        assertEquals(SttTextFormatter.Casing.PRESERVE, SttTextFormatter.casingForTokens(sequenceOf("<blk> 0", "HE 1", "llo 2")))
        assertEquals("hello", SttTextFormatter.format("HELLO", SttTextFormatter.Casing.LOWERCASE))
    }

    @Test
    fun byteCarryKeepsOddByteForNextPush() {
        val carry = Pcm16ByteCarry()
        // Only the first length bytes count: 3 waits and then pairs with 4, while 9 is ignored. A
        // length of 0 with nothing held gives null.
        assertArrayEquals(byteArrayOf(1, 2), carry.push(byteArrayOf(1, 2, 3), 3))
        assertTrue(carry.hasPendingByte)
        assertArrayEquals(byteArrayOf(3, 4), carry.push(byteArrayOf(4, 9), 1))
        assertNull(carry.push(byteArrayOf(5), 0))
    }
}
