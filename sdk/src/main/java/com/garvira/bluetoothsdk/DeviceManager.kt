/*
 * Finds glasses over BLE, connects the driver for their model, and turns app calls into driver
 * requests, typed answers and analytics. Scan results fill the found map, which connect, pair and
 * unpair look devices up in, so a device must be scanned first. A connect sets live or g2 plus
 * connectedDevice, writes connection facts to DeviceStore and publishes them; disconnect clears
 * them. Usage analytics run through track, which holds the usage lock only while the tracker
 * builds an event. Most members need Bridge to hold a Context, because context throws otherwise.
 */
package com.garvira.bluetoothsdk

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.garvira.bluetoothsdk.sgcs.ClassicAudioProfile
import com.garvira.bluetoothsdk.sgcs.ClassicAudioServiceDiscovery
import com.garvira.bluetoothsdk.sgcs.FoundDeviceScanCallback
import com.garvira.bluetoothsdk.sgcs.G2
import com.garvira.bluetoothsdk.sgcs.GarviraLive
import com.garvira.bluetoothsdk.sgcs.GarviraLiveOwnerLossPolicy
import com.garvira.bluetoothsdk.sgcs.GarviraLivePairingAdvertisement
import com.garvira.bluetoothsdk.sgcs.GarviraLivePairingReadinessPolicy
import com.garvira.bluetoothsdk.sgcs.GarviraLivePairingStateStore
import com.garvira.bluetoothsdk.sgcs.GlassesAudioSetupState
import com.garvira.bluetoothsdk.sgcs.readyClassicAudioSnapshot
import com.garvira.bluetoothsdk.stt.OnDeviceRecognizerHost
import com.garvira.bluetoothsdk.stt.SherpaOnnxTranscriber
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The singleton that owns scanning and the connected glasses' driver, and publishes the glasses'
 * state ([DeviceStore]) through [Bridge].
 */
@SuppressLint("MissingPermission")
class DeviceManager private constructor() {
    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock keeps two first callers from making two managers.
         */
        @Volatile private var instance: DeviceManager? = null

        @JvmStatic
        fun getInstance(): DeviceManager =
            instance ?: synchronized(this) { instance ?: DeviceManager().also { instance = it } }

        /**
         * Applied to drivers created by later connects and to each bond wait.
         */
        const val DEFAULT_REQUEST_TIMEOUT_MS = 10_000L
        /**
         * How long ClassicAudioServiceDiscovery may wait for the glasses' SDP results.
         */
        private const val SDP_TIMEOUT_MS = 10_000L
        /**
         * Gap between hello requests while the readiness policy awaits pairing info.
         */
        private const val PAIRING_INFO_POLL_MS = 1_000L
    }

    /** The on-device speech model the host should load while transcription is wanted. */
    @Volatile var transcriberSelection: OnDeviceRecognizerHost.Selection? = null

    /**
     * The lambdas read transcriberSelection on each call, so a new selection needs no rebuild;
     * loading runs on one daemon thread, which does not hold the process open.
     */
    val transcriberHost = OnDeviceRecognizerHost(
        selection = { transcriberSelection },
        loadModel = LoadTranscriberReference(this),
        pathMatches = { transcriber, path -> transcriber.modelPath == path },
        release = SherpaOnnxTranscriber::release,
        loader = Executors.newSingleThreadExecutor { Thread(it, "GarviraTranscriberLoader").apply { isDaemon = true } },
        log = Bridge::log,
    )

    /**
     * Read when a driver is created and in awaitBondState, so a change reaches only later connects
     * and bond waits.
     */
    @Volatile var requestTimeoutMs = DEFAULT_REQUEST_TIMEOUT_MS
    internal val usage = BluetoothSdkUsageTracker()
    /**
     * Main-thread handler: scan timers, scan stops after failures and the Classic audio connect
     * run on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val context get() = Bridge.getContext()

    /** What a scan found about each device: its BLE devices and its last advert. */
    private class Found(val device: Device, val ble: BluetoothDevice, val right: BluetoothDevice? = null, val advert: GarviraLivePairingAdvertisement? = null)

    /**
     * Keyed by Device.id in insertion order; onResult and onDiscovered overwrite an id's entry
     * with the latest radio and advert.
     */
    private val found = LinkedHashMap<String, Found>()
    /**
     * For each base name, each arm suffix ("L" or "R") mapped to its radio, kept until both arms
     * have been seen.
     */
    private val g2Arms = HashMap<String, MutableMap<String, BluetoothDevice>>()
    /**
     * The running scan; stopScan takes and clears it under this object's lock.
     */
    private var scan: ScanSession? = null

    /**
     * After a connect, at most one of live and g2 is set, because connect disconnects first;
     * connectedDevice is set only once the driver is ready.
     */
    @Volatile private var live: GarviraLive? = null
    @Volatile private var g2: G2? = null
    @Volatile private var connectedDevice: Device? = null
    /**
     * Last version_info answer, used to fill OTA analytics.
     */
    @Volatile private var lastVersions: VersionInfoResult? = null
    /**
     * Level from hello or the last set_volume answer; null when the glasses gave none.
     */
    @Volatile private var mediaVolume: Int? = null
    /**
     * Set only after photo_defaults succeeds; requestPhoto reads its compress flag.
     */
    @Volatile private var captureDefaults: PhotoCaptureDefaults? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other work.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun now() = System.currentTimeMillis()

    /**
     * Null when the key is absent, so unknown stays distinct from false.
     */
    private fun JSONObject.secureFirmware(): Boolean? = if (has("secureFirmware")) optBoolean("secureFirmware") else null

    /** The analytics error code of a failed request, whatever failed. */
    private fun Throwable.errorCode(): String = (this as? BluetoothSdkException)?.code ?: message ?: javaClass.simpleName

    fun loadTranscriber(selection: OnDeviceRecognizerHost.Selection): SherpaOnnxTranscriber =
        SherpaOnnxTranscriber.load(selection)

    /** Publishes the DeviceStore snapshot. */
    fun sendCurrentState() {
        // A mutable copy, so the glasses entry can be extended without touching the store; the
        // extended map replaces it only in the published message.
        val state = DeviceStore.snapshot().toMutableMap()
        state["glasses"]?.let { glasses ->
            state["glasses"] = glasses + mapOf("audioSetup" to audioSetupValue(glasses), "pairingState" to pairingStateValue(glasses))
        }
        Bridge.sendTypedMessage("current_state", state)
    }

    internal fun report(event: AnalyticsEvent?) {
        // The tracker yields null when a call has nothing to report.
        event ?: return
        Bridge.sendTypedMessage("analytics", mapOf("name" to event.name, "properties" to event.properties))
    }

    /**
     * The block runs under the usage lock; reporting happens after the lock is released, so
     * listeners never run while holding it.
     */
    internal fun track(block: BluetoothSdkUsageTracker.() -> AnalyticsEvent?) = report(synchronized(usage) { usage.block() })

    // ---- Scanning ----

    private inner class ScanSession(val callback: ScanCallback) {
        // Guarded by the session's lock; insertion order is the order in which each id was first
        // published.
        val devices = LinkedHashMap<String, Device>()
        /** Radios that only [FoundDeviceScanCallback] recognises, by name. */
        val named = HashMap<String, BluetoothDevice>()
        val displayCallback = FoundDeviceScanCallback(mutableListOf())
        // Error code from onScanFailed, read by scanDiagnostic.
        var failure: Int? = null
        // One Runnable object, so stopScan can remove the exact timer it posted.
        val stop = Runnable { stopScan(ScanStopReason.COMPLETED) }
        val le = object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onResult(this@ScanSession, callbackType, result)
            }

            override fun onScanFailed(errorCode: Int) {
                failure = errorCode
                displayCallback.onScanFailed(errorCode)
                // Posted so the stop runs on the handler thread, as the timer's stop does.
                handler.post { stopScan(ScanStopReason.COMPLETED) }
            }
        }
    }

    fun startScan(callback: ScanCallback, durationMs: Long) {
        // A running scan is first completed with STOPPED, so its callback still gets its result.
        stopScan(ScanStopReason.STOPPED)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val session = ScanSession(callback)
        // With no adapter or Bluetooth off, the callback completes at once with no devices and the
        // session is never stored.
        if (adapter == null || !adapter.isEnabled) {
            callback.completeScan(ScanStopReason.COMPLETED, emptyList()) { ScanDiagnostic("Bluetooth is off. Turn it on to find glasses.") }
            return
        }
        scan = session
        adapter.bluetoothLeScanner.startScan(session.le)
        // When durationMs passes, the timer completes the scan with COMPLETED.
        handler.postDelayed(session.stop, durationMs)
    }

    fun stopScan(reason: ScanStopReason) {
        // Taking and clearing scan under one lock means each session is completed once; a second
        // caller, such as a timer racing a manual stop, finds null and returns.
        val session = synchronized(this) { scan.also { scan = null } } ?: return
        handler.removeCallbacks(session.stop)
        // A failed stop is ignored; the session is completed either way.
        runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner?.stopScan(session.le)
        }
        val devices = synchronized(session) { session.devices.values.toList() }
        // The diagnostic is built by a lambda, so scanDiagnostic runs only if completeScan calls
        // it.
        session.callback.completeScan(reason, devices) { scanDiagnostic(session) }
    }

    private fun scanDiagnostic(session: ScanSession): ScanDiagnostic {
        // Before API 31 there is no BLUETOOTH_SCAN permission, so it counts as granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        return ScanDiagnostic(
            when {
                session.failure != null -> "The Bluetooth scan failed (error ${session.failure}). Turn Bluetooth off and on, then scan again."
                !granted -> "Nearby devices permission is not granted, so no glasses can be found."
                else -> "No glasses found. Make sure they are powered on, charged and near this phone."
            },
        )
    }

    private fun onResult(session: ScanSession, callbackType: Int, result: ScanResult) {
        val ble = result.device
        // The radio's name is preferred over the advert's; a result with neither is dropped.
        val name = ble.name ?: result.scanRecord?.deviceName ?: return
        val added: Device = when {
            GarviraLive.isGarviraLiveName(name) -> {
                val advert = GarviraLive.advertisement(result.scanRecord)
                val device = Device(
                    DeviceModel.GARVIRA_LIVE, name, ble.address, rssi = result.rssi, pairingMode = advert?.pairingMode,
                    pairingCode = advert?.pairingCode, securePairingCapable = GarviraLive.securePairingCapable(result.scanRecord),
                )
                found[device.id] = Found(device, ble, advert = advert)
                // Only adverts from the saved glasses move the pairing state store.
                if (advert != null && savedAddress() == ble.address) {
                    GarviraLivePairingStateStore.update("advert") {
                        onAdvertisement(advert.pairingMode, advert.ownerChanged, advert.pairingGeneration, System.currentTimeMillis())
                    }
                }
                device
            }
            G2.isG2Name(name) -> {
                // "Even G2_<id>_L" and "_R" are the two arms of one pair of glasses.
                val base = name.substringBeforeLast('_')
                val arms = g2Arms.getOrPut(base) { HashMap() }
                arms[name.substringAfterLast('_')] = ble
                val left = arms["L"] ?: return
                val right = arms["R"] ?: return
                Device(DeviceModel.G2, base, left.address, rssi = result.rssi).also { found[it.id] = Found(it, left, right) }
            }
            else -> {
                // Other names are remembered so onDiscovered can attach their radio, and the
                // result goes to displayCallback.
                session.named[name] = ble
                session.displayCallback.onScanResult(callbackType, result)
                return
            }
        }
        publish(session, added)
    }

    /** Glasses that [FoundDeviceScanCallback] reported through [Bridge]. */
    internal fun onDiscovered(modelName: String, deviceName: String) {
        // Reports that arrive outside a scan are dropped.
        val session = scan ?: return
        val device = Device(DeviceModel.fromDeviceType(modelName), deviceName)
        // If the name was not seen in this session, the device is still published but gets no
        // found entry, so connecting to it fails with unknown_device.
        session.named[deviceName]?.let { found[device.id] = Found(device, it) }
        publish(session, device)
    }

    private fun publish(session: ScanSession, device: Device) {
        // Update and copy under the session lock; the callback runs outside it.
        val devices = synchronized(session) {
            session.devices[device.id] = device
            session.devices.values.toList()
        }
        (session.callback as? GarviraBluetoothScanCallback)?.onResults(devices)
    }

    // ---- Connection ----

    private fun found(device: Device) = found[device.id]
        ?: throw BluetoothSdkException("unknown_device", "Scan for ${device.name} before connecting to it")

    /**
     * The address DeviceStore holds for the last connected glasses; unpair sets it to null.
     */
    private fun savedAddress(): String? = DeviceStore.get("glasses", "savedAddress") as? String

    suspend fun connect(device: Device) = connect(device, explicitPairing = false)

    /**
     * For DeviceModel.GARVIRA_LIVE, restores the pairing state and binds it to the address before
     * bonding. Each radio, both arms for G2, must then reach BOND_BONDED, and the first refusal
     * ends with bond_failed before any connect; a radio that is already bonded passes without
     * createBond.
     */
    suspend fun pair(device: Device) {
        val target = found(device)
        if (device.model == DeviceModel.GARVIRA_LIVE) {
            GarviraLivePairingStateStore.ensureRestored(target.ble.address)
            GarviraLivePairingStateStore.update("pair") { bindDevice(target.ble.address) }
        }
        for (ble in listOfNotNull(target.ble, target.right)) {
            if (!awaitBondState(ble, BluetoothDevice.BOND_BONDED) { ble.createBond() }) {
                throw BluetoothSdkException("bond_failed", "${device.name} did not accept the pairing request")
            }
        }
        connect(device, explicitPairing = true)
    }

    /**
     * Drops any current link first, so only the new device's driver stays in use.
     */
    private suspend fun connect(device: Device, explicitPairing: Boolean) {
        val target = found(device)
        disconnect()
        try {
            when (device.model) {
                DeviceModel.GARVIRA_LIVE -> connectLive(target, explicitPairing)
                // target.right is filled by the G2 branch of onResult, which stores both arms.
                DeviceModel.G2 -> G2(context, requestTimeoutMs, ::onGlassesEvent) { type -> track { requestTimedOut(type) } }
                    .also { g2 = it }.connect(target.ble, target.right!!)
                else -> throw BluetoothSdkException("unsupported_model", "${device.model.deviceType} glasses are found by name only")
            }
        } catch (e: Exception) {
            // A link left half open would take the next requests.
            disconnect()
            throw e
        }
        // Connection facts are written and published only after the driver connected without
        // error.
        connectedDevice = device
        DeviceStore.apply("glasses", "savedAddress", target.ble.address)
        DeviceStore.apply("glasses", "model", device.model.deviceType)
        DeviceStore.apply("glasses", "name", device.name)
        DeviceStore.apply("glasses", "connectionState", "connected")
        sendCurrentState()
    }

    /**
     * Restores pairing state, refuses a plain reconnect when the store or the advert says so,
     * opens the driver, reads hello, then polls readiness until the policy decides; only READY
     * leaves the driver in place.
     */
    private suspend fun connectLive(target: Found, explicitPairing: Boolean) {
        val ble = target.ble
        val now = now()
        GarviraLivePairingStateStore.ensureRestored(ble.address, now)
        if (!explicitPairing) {
            if (GarviraLivePairingStateStore.isRejected) {
                throw BluetoothSdkException("pairing_rejected", "These glasses no longer accept this phone. Pair them again.")
            }
            if (GarviraLivePairingStateStore.isPaused) {
                // Whole seconds, rounded down: 4 500 ms remaining reads as "retry in 4 s".
                throw BluetoothSdkException("pairing_paused", "The glasses are pairing with another phone; retry in ${GarviraLivePairingStateStore.remainingPauseMs(now) / 1000} s.")
            }
            val advert = target.advert
            val saved = ble.bondState == BluetoothDevice.BOND_BONDED
            // When the advert shows pairing mode, the store records it and the connect stops
            // without opening a driver.
            if (advert != null && GarviraLiveOwnerLossPolicy.shouldStandDownInsteadOfReconnect(advert.pairingMode, saved, false)) {
                GarviraLivePairingStateStore.update("advert") {
                    onEnteringPairingMode(null, advert.pairingGeneration, ownerRetained = true, explicitAttempt = false, deviceId = ble.address, nowMs = now)
                }
                throw BluetoothSdkException("glasses_in_pairing_mode", "The glasses are in pairing mode; not reconnecting.")
            }
        }
        val driver = GarviraLive(context, ble, requestTimeoutMs, ::onGlassesEvent) { type -> track { requestTimedOut(type) } }
        driver.open()
        // Stored before the first request, so any later disconnect() closes this driver.
        live = driver
        val hello: JSONObject
        var ownerCommitted: Boolean
        try {
            hello = driver.request("hello")
            // A missing or negative volume becomes null.
            mediaVolume = hello.optInt("volume", -1).takeIf { it >= 0 }
            ownerCommitted = hello.optBoolean("ownerCommitted")
            val secureTarget = GarviraLivePairingReadinessPolicy.isSecurePairingTarget(target.device.securePairingCapable, hello.secureFirmware())
            // pair_select's answer replaces the hello's ownerCommitted.
            if (GarviraLiveOwnerLossPolicy.shouldSendPairSelect(explicitPairing, secureTarget)) {
                ownerCommitted = driver.request("pair_select").optBoolean("ownerCommitted")
            }
        } catch (e: GarviraLive.GattStatusException) {
            disconnect()
            val secure = target.device.securePairingCapable == true
            // Checked in order: owner rejection, which also updates the store, then a stale bond,
            // else a generic gatt_error.
            if (GarviraLiveOwnerLossPolicy.isOwnerRejectionOnGattError(e.status, explicitPairing, secure)) {
                GarviraLivePairingStateStore.update("gatt") { onAuthRejection(secure, explicitPairing, System.currentTimeMillis()) }
                throw BluetoothSdkException("owner_rejected", "The glasses did not accept this phone as their owner. Pair them again.")
            }
            if (GarviraLiveOwnerLossPolicy.isStaleBondDuringPairing(e.status, explicitPairing, ble.bondState == BluetoothDevice.BOND_BONDED)) {
                throw BluetoothSdkException("stale_bond", "This phone's pairing with the glasses is stale. Unpair, then pair again.")
            }
            throw BluetoothSdkException("gatt_error", "The glasses refused the request (${e.message})")
        }
        var secureFirmware = hello.secureFirmware()
        var readiness: GarviraLivePairingReadinessPolicy.Readiness
        // Each pass re-reads the bond state and the time elapsed since connectLive began;
        // secureFirmware comes from a fresh hello, while ownerCommitted keeps its first value. The
        // loop ends only when the policy returns something other than AWAIT_PAIRING_INFO.
        while (true) {
            readiness = GarviraLivePairingReadinessPolicy.readiness(
                explicitPairing, target.device.securePairingCapable, secureFirmware,
                unknownCapabilityWaitExpired = System.currentTimeMillis() - now >= GarviraLivePairingReadinessPolicy.UNKNOWN_CAPABILITY_PAIRING_INFO_WAIT_MS,
                bondState = ble.bondState, ownerCommitted = ownerCommitted,
            )
            if (readiness != GarviraLivePairingReadinessPolicy.Readiness.AWAIT_PAIRING_INFO) break
            // Neither the advert nor the glasses said whether their firmware is secure yet: ask again.
            delay(PAIRING_INFO_POLL_MS)
            secureFirmware = driver.request("hello").secureFirmware()
        }
        // Any other outcome closes the link before failing, so no half-ready driver stays in live.
        if (readiness != GarviraLivePairingReadinessPolicy.Readiness.READY) {
            disconnect()
            throw BluetoothSdkException("pairing_incomplete", "The glasses did not confirm this phone as their owner.")
        }
        GarviraLivePairingStateStore.update("ready") { onSessionReady(explicitPairing) }
        DeviceStore.apply("glasses", "fullyBooted", true)
        // Classic audio is connected later on the main thread, once service discovery for this
        // radio has run.
        handler.post { classicAudio.connectWhenDiscovered(ble) { connectClassicAudio(ble) } }
    }

    /**
     * Declared after handler, which its initialiser needs.
     */
    private val classicAudio = ClassicAudioServiceDiscovery(handler, SDP_TIMEOUT_MS, Bridge::log)

    /** Feeds the SDP results that [classicAudio] waits for. */
    private val uuidReceiver = object : BroadcastReceiver() {
        // Hands the device of each ACTION_UUID broadcast to classicAudio.
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let(classicAudio::onUuids)
        }
    }

    /** [GarviraBluetoothSdk] registers them once the SDK has its Context, and unregisters them on close. */
    internal fun registerReceivers() = registerSystemReceiver(uuidReceiver, IntentFilter(BluetoothDevice.ACTION_UUID))

    /** Bluetooth's broadcasts come from the system, so the receiver is exported. */
    private fun registerSystemReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    internal fun unregisterReceivers() {
        // Unregistering a receiver that is not registered throws; that exception is ignored.
        runCatching { context.unregisterReceiver(uuidReceiver) }
    }

    /** Connects each Classic audio profile of the glasses, then publishes those that report connected. */
    private fun connectClassicAudio(ble: BluetoothDevice) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
        // One proxy request per profile; each callback tries to connect, closes its proxy and
        // republishes the set of connected profiles.
        for (profile in ClassicAudioProfile.entries) {
            adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
                    // connect(BluetoothDevice) is hidden from apps' SDK but present on every profile proxy.
                    runCatching { proxy.javaClass.getMethod("connect", BluetoothDevice::class.java).invoke(proxy, ble) }
                        .onFailure { Bridge.log("Classic ${profile.label} connect failed: ${it.message}") }
                    adapter.closeProfileProxy(profileId, proxy)
                    // While some profile has not settled, nothing is published; a later callback
                    // tries again.
                    val connected = classicAudioProfiles() ?: return
                    // An empty set is stored as "disconnected", any other set as "ready" with its
                    // profiles.
                    DeviceStore.apply("glasses", "audioSetup", GlassesAudioSetupState(if (connected.isEmpty()) "disconnected" else "ready", connected).toMap())
                    sendCurrentState()
                }

                override fun onServiceDisconnected(profileId: Int) {}
            }, profile.profileId)
        }
    }

    /**
     * Needs a connected device that is in found. A failed unpair request to the glasses is
     * ignored; the link is dropped, each radio's bond is removed through the hidden removeBond
     * method, and the first radio that stays bonded ends with unbond_failed before the saved
     * address is cleared.
     */
    suspend fun unpair() {
        val device = connectedDevice ?: throw BluetoothSdkException("not_connected", "No glasses are connected")
        val target = found(device)
        live?.let { runCatching { it.request("unpair") } }
        disconnect()
        for (ble in listOfNotNull(target.ble, target.right)) {
            if (!awaitBondState(ble, BluetoothDevice.BOND_NONE) { ble.javaClass.getMethod("removeBond").invoke(ble) == true }) {
                throw BluetoothSdkException("unbond_failed", "${device.name} is still paired with this phone")
            }
        }
        if (device.model == DeviceModel.GARVIRA_LIVE) GarviraLivePairingStateStore.update("unpair") { onForget() }
        DeviceStore.apply("glasses", "savedAddress", null)
        DeviceStore.apply("glasses", "audioSetup", null)
        sendCurrentState()
    }

    /**
     * Can be called any number of times; state is written only when a device was connected, and
     * nothing is published, so callers call sendCurrentState when they need it.
     */
    fun disconnect() {
        live?.close()
        live = null
        g2?.disconnect()
        g2 = null
        if (connectedDevice != null) {
            connectedDevice = null
            DeviceStore.apply("glasses", "connectionState", "disconnected")
            DeviceStore.apply("glasses", "fullyBooted", false)
        }
    }

    /** Waits for [ble] to reach [state]; [start] begins the change. */
    private suspend fun awaitBondState(ble: BluetoothDevice, state: Int, start: () -> Boolean): Boolean {
        // Already in the target state: returns true without calling start.
        if (ble.bondState == state) return true
        var receiver: BroadcastReceiver? = null
        try {
            // A timeout gives null, which becomes false.
            return withTimeoutOrNull(requestTimeoutMs) {
                suspendCancellableCoroutine { continuation ->
                    val resume = UnpairResumeCallback(continuation)
                    val bondReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            @Suppress("DEPRECATION")
                            val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            // Broadcasts about other devices are ignored.
                            if (changed?.address != ble.address) return
                            val now = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                            // Reaching state resumes with true; dropping to BOND_NONE while
                            // waiting for another state resumes with false; BOND_BONDING and other
                            // states keep waiting.
                            if (now == state) resume(true) else if (now == BluetoothDevice.BOND_NONE) resume(false)
                        }
                    }
                    // Kept outside the coroutine, so finally unregisters it after success, timeout
                    // or cancellation.
                    receiver = bondReceiver
                    registerSystemReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                    // If start returns false, for example when createBond cannot begin, the wait
                    // ends with false.
                    if (!start()) resume(false)
                }
            } ?: false
        } finally {
            receiver?.let { runCatching { context.unregisterReceiver(it) } }
        }
    }

    // ---- Requests ----

    private fun liveDriver(what: String): GarviraLive = live
        ?: throw BluetoothSdkException("unsupported", if (g2 != null) "Even Realities G2 glasses have no $what" else "No Garvira Live glasses are connected")

    /**
     * The type, with underscores shown as spaces, names the missing feature, so "wifi_scan" gives
     * "...have no wifi scan".
     */
    internal suspend fun request(type: String, fields: Map<String, Any?> = emptyMap()): JSONObject =
        liveDriver(type.replace('_', ' ')).request(type, fields)

    suspend fun displayText(text: String) {
        // With a G2 driver set, the call goes to it and returns; otherwise it becomes a request to
        // the live driver.
        g2?.let { return it.displayText(text) }
        request("display_text", mapOf("text" to text))
    }

    suspend fun clearDisplay() {
        g2?.let { return it.clearDisplay() }
        request("clear_display")
    }

    /**
     * Cached so later ota_status analytics can carry build and firmware versions.
     */
    suspend fun requestVersionInfo(): VersionInfoResult =
        VersionInfoResult.from(request("version_info")).also { lastVersions = it }

    suspend fun startOtaUpdate(): OtaStartAckEvent {
        val ack = request("ota_start")
        return OtaStartAckEvent(ack.optBoolean("accepted"), ack.text("sessionId"), ack.text("message"))
    }

    suspend fun requestWifiScan(): List<WifiScanResult> {
        // A missing networks array yields an empty list; a network without a signal value reads as
        // 0.
        val networks = request("wifi_scan").optJSONArray("networks") ?: JSONArray()
        return (0 until networks.length()).map { networks.getJSONObject(it) }
            .map { WifiScanResult(it.getString("ssid"), it.optBoolean("secured"), it.optInt("signal")) }
    }

    suspend fun sendWifiCredentials(ssid: String, password: String): WifiStatusEvent {
        // Duration is measured from before the request; a thrown failure is tracked with its error
        // code and rethrown, and an answer is tracked with its error field, which may be null.
        val started = now()
        val answer = try {
            request("wifi_connect", mapOf("ssid" to ssid, "password" to password))
        } catch (e: Exception) {
            track { wifiSetupSettled(now() - started, e.errorCode()) }
            throw e
        }
        val error = answer.text("error")
        track { wifiSetupSettled(now() - started, error) }
        return WifiStatusEvent(WifiStatus.from(answer), error)
    }

    suspend fun forgetWifiNetwork(ssid: String): WifiForgetResult {
        val answer = request("wifi_forget", mapOf("ssid" to ssid))
        return WifiForgetResult(ssid, answer.optBoolean("forgotten"), WifiStatus.from(answer))
    }

    suspend fun setSetting(setting: String, enabled: Boolean): SettingsAckEvent {
        val answer = request("set_setting", mapOf("setting" to setting, "enabled" to enabled))
        return SettingsAckEvent(setting, answer.optBoolean("ok"), answer.text("message"))
    }

    suspend fun setGlassesMediaVolume(level: Int): GlassesMediaVolumeSetResult {
        val answer = request("set_volume", mapOf("level" to level))
        // The answer's level wins; without one, the requested level is assumed.
        mediaVolume = answer.optInt("level", level)
        return GlassesMediaVolumeSetResult(answer.optInt("level", level), answer.text("statusCode"))
    }

    /**
     * Returns the cached level, null until hello or set_volume gave one, with the SDK's maximum.
     */
    fun getGlassesMediaVolume() = GlassesMediaVolumeGetResult(mediaVolume, GarviraBluetoothSdk.MAX_MEDIA_VOLUME)

    suspend fun setHotspotState(enabled: Boolean): HotspotStatusEvent {
        val started = now()
        val answer = try {
            request("hotspot", mapOf("enabled" to enabled))
        } catch (e: Exception) {
            // Only turning the hotspot on is tracked.
            if (enabled) track { hotspotStartSettled(now() - started, e.errorCode()) }
            throw e
        }
        if (enabled) track { hotspotStartSettled(now() - started, answer.text("error")) }
        return HotspotStatusEvent(answer.optBoolean("enabled"), answer.text("ssid"), answer.text("password"), answer.text("serverUrl"))
    }

    /** Sent without waiting; the answer arrives as a "wifi_adb_state" message. */
    fun invokeSetWifiAdbState(enabled: Boolean) {
        // Runs on the IO scope; a BluetoothSdkException is reported as enabled false with its
        // message in place of an answer.
        background.launch {
            val values = try {
                val answer = request("wifi_adb", mapOf("enabled" to enabled))
                mapOf("enabled" to answer.optBoolean("enabled"), "address" to answer.text("address"), "error" to answer.text("error"))
            } catch (e: BluetoothSdkException) {
                mapOf("enabled" to false, "error" to e.message)
            }
            Bridge.sendTypedMessage("wifi_adb_state", values)
        }
    }

    suspend fun requestPhoto(photo: PhotoRequest): PhotoResult {
        val started = now()
        // runCatching holds a failure until analytics are tracked; it is rethrown after that.
        val answer = runCatching {
            request("photo", mapOf("requestId" to photo.requestId, "uploadUrl" to photo.uploadUrl, "size" to photo.size.value, "save" to photo.save))
        }
        val json = answer.getOrNull()
        // The answer's error text wins; without an answer, the exception's code is used.
        val error = json?.text("error") ?: answer.exceptionOrNull()?.errorCode()
        // Without transferMethod in the answer, no upload URL means glasses_storage and any upload
        // URL means wifi.
        val method = json?.text("transferMethod") ?: if (photo.uploadUrl == null) "glasses_storage" else "wifi"
        val mode = if (photo.uploadUrl == null) "save" else "upload"
        // Cached defaults decide compression; without them, the defaults built for the photo's
        // size do.
        val compress = captureDefaults?.compress ?: PhotoCaptureDefaults(photo.size).compress
        track {
            photoSettled(photo.size.value, mode, compress, photo.save, method, now() - started, json?.optLong("bytes")?.takeIf { it > 0 }, error)
        }
        answer.exceptionOrNull()?.let { throw it }
        // json is non-null here because a failed request was rethrown above; zero or missing bytes
        // become null.
        return PhotoResult(photo.requestId, error == null, json!!.optLong("bytes").takeIf { it > 0 }, method, error)
    }

    suspend fun setPhotoCaptureDefaults(defaults: PhotoCaptureDefaults) {
        request("photo_defaults", mapOf("size" to defaults.size.value, "compress" to defaults.compress, "save" to defaults.save))
        // Cached only once the glasses accepted the defaults.
        captureDefaults = defaults
    }

    suspend fun warmUpCamera(size: PhotoSize, exposureTimeNs: Long?, timeoutMs: Long): CameraStatusEvent {
        // Uses the caller's timeout; "camera" names the feature if no live driver is present.
        val answer = liveDriver("camera").request("camera_warm_up", mapOf("size" to size.value, "exposureTimeNs" to exposureTimeNs), timeoutMs)
        return CameraStatusEvent(answer.optString("status"), answer.optBoolean("ready"), answer.text("error"))
    }

    suspend fun startVideoRecording(video: VideoRecordingRequest): VideoRecordingStatusEvent {
        // Quality 0 gives 640x480 at 15 fps, 2 gives 1920x1080 at 30 fps, and every other value, 1
        // or 7 alike, gives 1280x720 at 30 fps.
        val (width, height, fps) = when (video.quality) {
            0 -> Triple(640, 480, 15)
            2 -> Triple(1920, 1080, 30)
            else -> Triple(1280, 720, 30)
        }
        // Called directly rather than through track, so whatever it returns is not reported.
        synchronized(usage) { usage.videoRequested(video.requestId, width, height, fps, video.save, 0) }
        val answer = request(
            "video_start",
            mapOf("requestId" to video.requestId, "save" to video.save, "captureAudio" to video.captureAudio, "width" to width, "height" to height, "fps" to fps),
        )
        return videoStatus(video.requestId, answer)
    }

    suspend fun stopVideoRecording(requestId: String, uploadUrl: String): VideoRecordingStatusEvent {
        synchronized(usage) { usage.videoStopRequested(requestId) }
        return videoStatus(requestId, request("video_stop", mapOf("requestId" to requestId, "uploadUrl" to uploadUrl)))
    }

    private fun videoStatus(requestId: String, answer: JSONObject): VideoRecordingStatusEvent {
        // Success means the answer carried no error text.
        val event = VideoRecordingStatusEvent(requestId, answer.optString("status"), answer.text("error") == null, answer.text("error"))
        track { videoStatus(requestId, event.status, event.success, now()) }
        return event
    }

    suspend fun startStream(stream: StreamRequest): StreamStatusEvent {
        val started = now()
        track { streamRequested(stream.streamId, stream.url, started) }
        val answer = runCatching {
            request(
                "stream_start",
                mapOf("streamId" to stream.streamId, "url" to stream.url, "fps" to stream.fps, "width" to stream.width, "height" to stream.height, "captureAudio" to stream.captureAudio),
            )
        }
        val json = answer.getOrNull()
        val error = json?.text("error") ?: answer.exceptionOrNull()?.errorCode()
        track {
            // The answer's network defaults to wifi; the duration covers the whole request.
            streamStartSettled(stream.url, stream.width, stream.height, stream.fps, null, stream.captureAudio, json?.text("network") ?: "wifi", now() - started, error)
        }
        answer.exceptionOrNull()?.let { throw it }
        // json is non-null here because a failed request was rethrown above.
        return StreamStatusEvent(stream.streamId, json!!.optString("state"), error)
    }

    suspend fun stopStream(): StreamStatusEvent {
        synchronized(usage) { usage.streamStopRequested() }
        val answer = request("stream_stop")
        return StreamStatusEvent(answer.text("streamId"), answer.optString("state"), answer.text("error"))
    }

    /** While on, the glasses send their microphone's PCM as "mic_audio" messages. */
    suspend fun setMicEnabled(enabled: Boolean) {
        // With no g2 driver, the elvis falls through to the live mic request.
        g2?.setMicEnabled(enabled) ?: request("mic", mapOf("enabled" to enabled))
        // Tracked with source "glasses" when enabling and "" when disabling, plus whether a
        // transcriber is loaded.
        track { observeMic(if (enabled) "glasses" else "", transcriberHost.current != null, now()) }
    }

    /** The Classic audio profiles connected now, or null while not every profile has reported. */
    fun classicAudioProfiles(): Set<ClassicAudioProfile>? {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return null
        // Profiles still connecting or disconnecting are dropped: with one profile connected and
        // another connecting, only the first remains, mapped to true, before
        // readyClassicAudioSnapshot sees the map.
        val states = ClassicAudioProfile.entries.associateWith { adapter.getProfileConnectionState(it.profileId) }
            .filterValues { it == BluetoothProfile.STATE_CONNECTED || it == BluetoothProfile.STATE_DISCONNECTED }
            .mapValues { it.value == BluetoothProfile.STATE_CONNECTED }
        return readyClassicAudioSnapshot(states)
    }

    /**
     * Tracks analytics for stream, video and OTA status, clears state on disconnected, and
     * forwards every event to Bridge under its own type; mic_audio alone is forwarded with its PCM
     * decoded, and it returns early.
     */
    private fun onGlassesEvent(type: String, values: Map<String, Any?>) {
        when (type) {
            "stream_status" -> track {
                streamStatus(
                    values.stringValue("streamId"), values.stringValue("state").orEmpty(), values.boolValue("terminal"), values.numberValue("reconnectAttempt"),
                    (values["bitrate"] as? Number)?.toLong(), (values["fps"] as? Number)?.toDouble(), null, null, values.stringValue("error"), now(),
                )
            }
            "video_status" -> track {
                videoStatus(values.stringValue("requestId").orEmpty(), values.stringValue("status").orEmpty(), values.boolValue("success") == true, now())
            }
            "mic_audio" -> {
                // NO_WRAP Base64; a missing pcm decodes to an empty array.
                Bridge.sendTypedMessage(type, mapOf("pcm" to Base64.decode(values.stringValue("pcm").orEmpty(), Base64.NO_WRAP)))
                return
            }
            "ota_status" -> {
                // Versions stay blank when version_info was never requested.
                val versions = lastVersions
                track {
                    otaStatus(
                        values.stringValue("sessionId").orEmpty(), values.stringValue("status").orEmpty(),
                        values.stringValue("stepType").orEmpty(), values.numberValue("totalSteps") ?: 0,
                        values.stringValue("errorMessage"), versions?.buildNumber.orEmpty(),
                        versions?.besFirmwareVersion.orEmpty(), versions?.mtkFirmwareVersion.orEmpty(), System.currentTimeMillis(),
                    )
                }
            }
            "disconnected" -> {
                // The driver reported a lost link: drop it and publish the new state; the event is
                // still forwarded below.
                disconnect()
                sendCurrentState()
            }
        }
        Bridge.sendTypedMessage(type, values)
    }
}
