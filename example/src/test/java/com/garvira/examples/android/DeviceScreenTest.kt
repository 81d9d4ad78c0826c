package com.garvira.examples.android

import com.garvira.stubs.glasses.G2Glasses
import com.garvira.stubs.glasses.GarviraDisplayGlasses
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.glasses.GlassesWorld
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    private val live = GarviraLiveGlasses()

    @Before
    fun setUp() {
        GlassesWorld.inRange.clear()
    }

    private fun scan(app: AppDriver) {
        app.tap("Scan")
        app.idle(10_500)
    }

    @Test
    fun scanPairDisplayUpdateAndUnpairFromTheDeviceScreen() {
        GlassesWorld.powerOn(live, G2Glasses(), GarviraDisplayGlasses())
        val app = AppDriver()
        scan(app)
        listOf("Garvira Live 7F3A", "Even G2_8C21", "GARVIRA_DISPLAY_0042").forEach { app.expect(it) }

        app.tap("Garvira Live 7F3A")
        app.tap("Pair")
        app.settle()
        app.expect("Connected: Garvira Live 7F3A")
        assertTrue(live.owner)

        app.tap("Display Hello")
        app.settle()
        assertEquals("Hello", live.displayedText)
        app.tap("Clear Display")
        app.settle()
        assertNull(live.displayedText)

        app.tap("Check for OTA update")
        app.settle()
        app.expect("App 1.4.2 · BES 17.2 · MTK 5.1.0")
        app.expect("Update 1.5.0 available")
        app.tap("Start OTA update")
        app.settle()
        app.idle(4_000)
        app.expect("OTA complete 100%")

        app.tap("Unpair")
        app.settle()
        assertFalse(live.owner)
        app.expect("Not connected")
        app.expect("Requested: Unpair")
        app.close()
    }

    @Test
    fun emptyScanShowsTheDiagnosticAndAFailedActionItsReason() {
        val app = AppDriver()
        scan(app)
        app.expect("No glasses found. Make sure they are powered on, charged and near this phone.")

        GlassesWorld.powerOn(live)
        scan(app)
        app.tap("Garvira Live 7F3A")
        app.tap("Connect")
        app.settle()
        app.expect("Failed: Connect - The glasses did not accept this phone as their owner. Pair them again.")
        app.expect("TX Connect failed")
        app.close()
    }
}
