package com.garvira.bluetoothsdk.sgcs

import android.os.Handler
import android.os.Looper
import com.garvira.stubs.glasses.NimoGlasses
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NimoFirmwareUpdateTest {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seeded so that each run sends the same 1500 bytes, with the first four bytes replaced by
     * fixed values.
     */
    private val image = Random(7).nextBytes(1500).also { byteArrayOf(0xDC.toByte(), 0x05, 0, 0).copyInto(it) }

    private class Run {
        val progress = mutableListOf<Int>()
        val finished = mutableListOf<String?>()
    }

    private fun update(glasses: NimoGlasses, writeOk: (ByteArray) -> Boolean = { true }): Run {
        val run = Run()
        // lateinit because the writer lambda must reach the updater to hand it replies.
        lateinit var updater: NimoFirmwareUpdater
        updater = NimoFirmwareUpdater(image, 185, NimoScheduler(handler), { packet, done ->
            val ok = writeOk(packet)
            handler.post {
                done(ok)
                if (ok) glasses.receive(packet)?.let(updater::receive)
            }
        }, run.progress::add, run.finished::add)
        updater.start()
        repeat(50) { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) }
        return run
    }

    @Test
    fun imageGoesThroughWithProgressAndReboot() {
        val glasses = NimoGlasses()
        val run = update(glasses)
        assertEquals(listOf<String?>(null), run.finished)
        assertEquals(listOf(17, 34, 51, 68, 85, 100), run.progress)
        assertArrayEquals(image, glasses.installed)
        assertTrue(glasses.rebooted)
    }

    @Test
    fun refusalWriteFailureAndStallEndWithTheReason() {
        assertEquals(listOf("Glasses refused the firmware (battery or prerequisites)"), update(NimoGlasses(acceptsFirmware = false)).finished)
        assertEquals(listOf("Both arms must be connected and ready to update"), update(NimoGlasses(bothArmsConnected = false)).finished)
        // Packets whose second byte is 229 fail to write.
        assertEquals(listOf("OTA write failed"), update(NimoGlasses()) { it[1] != 229.toByte() }.finished)
        val stalled = update(NimoGlasses(stallAfterBlocks = 2))
        assertEquals(listOf("Five repeated blocks without progress"), stalled.finished)
        // Progress stays at 51 once the glasses stall after two blocks.
        assertEquals(listOf(17, 34, 51), stalled.progress)
    }
}
