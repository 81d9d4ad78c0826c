package com.garvira.bluetoothsdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.garvira.bluetoothsdk.sgcs.GarviraLivePairingStateStore
import com.garvira.stubs.glasses.G2Glasses
import com.garvira.stubs.glasses.GarviraDisplayGlasses
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.glasses.GlassesWorld
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlassesLinkTest {
    private lateinit var sdk: GarviraBluetoothSdk
    private val messages = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val live = GarviraLiveGlasses()
    private val g2 = G2Glasses()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        GlassesWorld.inRange.clear()
        GarviraLivePairingStateStore.resetForTest()
        sdk = GarviraBluetoothSdk(app, requestTimeoutMs = 1_000)
        sdk.addListener { type, values -> synchronized(messages) { messages += type to values } }
    }

    @After
    fun tearDown() = sdk.close()

    private fun <T> drive(block: suspend () -> T): T = runBlocking {
        val job = async(Dispatchers.IO) { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        job.await()
    }

    private fun scan(): Pair<List<Device>, ScanDiagnostic?> {
        var found: List<Device>? = null
        var hint: ScanDiagnostic? = null
        sdk.startScan(object : GarviraBluetoothScanCallback() {
            override fun onResults(devices: List<Device>) {
                found = devices
            }

            override fun onDiagnostic(diagnostic: ScanDiagnostic) {
                hint = diagnostic
            }
        }, durationMs = 1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return found!! to hint
    }

    @Test
    fun scanFindsEveryModelInRangeAndDiagnosesAnEmptyScan() {
        val (none, diagnostic) = scan()
        assertTrue(none.isEmpty())
        assertEquals("No glasses found. Make sure they are powered on, charged and near this phone.", diagnostic!!.message)

        GlassesWorld.powerOn(live, g2, GarviraDisplayGlasses())
        val (devices, noDiagnostic) = scan()
        assertNull(noDiagnostic)
        assertEquals(
            listOf(DeviceModel.GARVIRA_LIVE to "Garvira Live 7F3A", DeviceModel.G2 to "Even G2_8C21", DeviceModel.GARVIRA_NEX to "GARVIRA_DISPLAY_0042"),
            devices.map { it.model to it.name },
        )
        assertEquals("4821", devices[0].pairingCode)
        assertEquals(true, devices[0].securePairingCapable)
        val display = runCatching { drive { sdk.pair(devices[2]) } }.exceptionOrNull() as BluetoothSdkException
        assertEquals("unsupported_model", display.code)
    }

    @Test
    fun garviraLivePairsShowsTextUpdatesAndUnpairs() {
        GlassesWorld.powerOn(live)
        val glasses = scan().first.single()
        drive { sdk.pair(glasses) }
        assertTrue(live.owner)
        assertEquals(mapOf("state" to "normal"), DeviceStore.get("glasses", "pairingState"))
        assertEquals("connected", DeviceStore.get("glasses", "connectionState"))

        drive { sdk.displayText("Hello") }
        assertEquals("Hello", live.displayedText)
        drive { sdk.clearDisplay() }
        assertNull(live.displayedText)
        val state = synchronized(messages) { messages.last { it.first == "current_state" }.second["glasses"] as Map<*, *> }
        assertEquals(mapOf("state" to "ready", "connectedProfiles" to listOf("A2DP", "HFP")), state["audioSetup"])

        assertEquals("1.5.0", drive { sdk.requestVersionInfo() }.updateVersion)
        val ack = drive { sdk.startOtaUpdate() }
        assertTrue(ack.accepted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val ota = synchronized(messages) { messages.filter { it.first == "ota_status" }.map { it.second["progress"] } }
        assertEquals(listOf(25, 50, 75, 100), ota)
        val finished = synchronized(messages) { messages.last { it.first == "analytics" }.second }
        assertEquals(BluetoothSdkUsageTracker.EVENT_OTA_FINISHED, finished["name"])
        assertEquals("1.5.0", drive { sdk.requestVersionInfo() }.appVersion)

        drive { sdk.unpair() }
        assertFalse(live.owner)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(live.address)
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        val error = runCatching { drive { sdk.connect(glasses) } }.exceptionOrNull() as BluetoothSdkException
        assertEquals("owner_rejected", error.code)
    }

    @Test
    fun g2PairRunsAuthOnBothArmsThenShowsAndClearsText() {
        GlassesWorld.powerOn(g2)
        val found = scan().first.single()
        drive { sdk.pair(found) }
        assertEquals(setOf(g2.leftAddress, g2.rightAddress), g2.authenticated)
        drive { sdk.displayText("Hello") }
        assertEquals("Hello", g2.displayedText)
        drive { sdk.clearDisplay() }
        assertNull(g2.displayedText)
        val error = runCatching { drive { sdk.requestVersionInfo() } }.exceptionOrNull() as BluetoothSdkException
        assertEquals("unsupported", error.code)
    }

    @Test
    fun unansweredRequestTimesOutAndIsReported() {
        GlassesWorld.powerOn(live)
        val found = scan().first.single()
        drive { sdk.pair(found) }
        live.ignores += "version_info"
        val error = runCatching { drive { sdk.requestVersionInfo() } }.exceptionOrNull() as BluetoothSdkException
        assertEquals("request_timeout", error.code)
        val reported = synchronized(messages) { messages.last { it.first == "analytics" }.second }
        assertEquals(mapOf("operation" to "version_info", "error_code" to "request_timeout"), reported["properties"])
    }
}
