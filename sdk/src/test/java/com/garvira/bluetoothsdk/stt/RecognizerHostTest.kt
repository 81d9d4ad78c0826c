/*
 * Checks the speech recognizer host that DeviceManager exposes. With demand set, restart loads the
 * model for the selected directory once and then reuses it. Dropping demand unloads it. A
 * directory that does not exist makes the restart fail with a message naming that path, and leaves
 * nothing loaded.
 */
package com.garvira.bluetoothsdk.stt

import com.garvira.bluetoothsdk.DeviceManager
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecognizerHostTest {
    @Test
    fun deviceManagerHostLoadsOnceOnDemandReleasesWhenDemandEndsAndRefusesABadPath() {
        // createTempFile reserves a unique name, and deleting it and then recreating it as a
        // directory gives each run an empty model folder of its own.
        val dir = File.createTempFile("stt", "").apply { delete(); mkdirs() }
        // Only a tokens file is written, and the assertions below expect that alone to be enough
        // for isLoaded to turn true.
        File(dir, "tokens.txt").writeText("<blk> 0\nHELLO 1\n")
        val manager = DeviceManager.getInstance()
        val host = manager.transcriberHost
        manager.transcriberSelection = OnDeviceRecognizerHost.Selection(dir.path, "en")
        assertNull(host.current)
        host.setDemand(true)
        // restart returns a future, and the 5-second limit on get makes a hang fail the test
        // instead of blocking it.
        host.restart().get(5, TimeUnit.SECONDS)
        val loaded = host.current
        assertTrue(host.isLoaded(dir.path))
        host.restart().get(5, TimeUnit.SECONDS)
        // A second restart with the same selection and demand must keep the very same instance
        // rather than load again.
        assertSame(loaded, host.current)

        host.setDemand(false)
        assertNull(host.current)
        assertFalse(host.isLoaded(dir.path))

        manager.transcriberSelection = OnDeviceRecognizerHost.Selection(dir.path + "-missing", "en")
        host.setDemand(true)
        // Future.get wraps the load failure in ExecutionException, so the message is read from its
        // cause.
        val error = assertThrows(ExecutionException::class.java) { host.restart().get(5, TimeUnit.SECONDS) }
        assertEquals("No speech model at ${dir.path}-missing", error.cause!!.message)
        assertNull(host.current)
        // Demand is dropped again so the shared manager is not left asking for a model.
        host.setDemand(false)
    }
}
