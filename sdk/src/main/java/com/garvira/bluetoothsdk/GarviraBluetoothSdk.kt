package com.garvira.bluetoothsdk

import android.content.Context
import android.util.Log

/**
 * The SDK's public entry. Creating it gives the SDK its Context and starts the update check.
 * Requests go to the connected glasses and return their answer; one the glasses leave unanswered
 * for [requestTimeoutMs] throws a [BluetoothSdkException] with code "request_timeout".
 */
class GarviraBluetoothSdk(
    context: Context,
    requestTimeoutMs: Long = DeviceManager.DEFAULT_REQUEST_TIMEOUT_MS,
) {
    companion object {
        private const val TAG = "GarviraBluetoothSdk"
        const val SURFACE = "android"
        const val DEFAULT_SCAN_MS = 10_000L
    }

    /** Every message the SDK sends its host: glasses events, state, analytics. */
    fun interface Listener {
        fun onMessage(type: String, values: Map<String, Any?>)
    }

    private val updateCheck: BluetoothSdkUpdateCheck
    private val manager = DeviceManager.getInstance()
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<Listener>()
    private val bridgeListener = Bridge.Listener { type, body ->
        if (type == "discovered_device") manager.onDiscovered(body["model_name"] as String, body["device_name"] as String)
        listeners.forEach { it.onMessage(type, body) }
    }

    init {
        Bridge.init(context)
        Bridge.addListener(bridgeListener)
        manager.requestTimeoutMs = requestTimeoutMs
        updateCheck = BluetoothSdkUpdateCheck(context, SURFACE, BuildConfig.SDK_VERSION, onNotice = { banner, _ -> Log.w(TAG, banner) })
        updateCheck.start()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    val connectedDevice: Device? get() = manager.connectedDevice

    /** Scans for [durationMs]; the callback gets the glasses found so far, and a diagnostic when none were. */
    fun startScan(callback: GarviraBluetoothScanCallback, durationMs: Long = DEFAULT_SCAN_MS) = manager.startScan(callback, durationMs)

    fun stopScan() = manager.stopScan(ScanStopReason.STOPPED)

    /** Connects glasses this phone is already paired with. */
    suspend fun connect(device: Device) = manager.connect(device)

    /** Bonds with the glasses, connects, and makes this phone their owner. */
    suspend fun pair(device: Device) = manager.pair(device)

    /** Makes the connected glasses forget this phone, and this phone forget them. */
    suspend fun unpair() = manager.unpair()

    suspend fun displayText(text: String) = manager.displayText(text)

    suspend fun clearDisplay() = manager.clearDisplay()

    suspend fun requestVersionInfo(): VersionInfoResult = manager.requestVersionInfo()

    /** The glasses' ack; progress and the finish follow as "ota_status" messages. */
    suspend fun startOtaUpdate(): OtaStartAckEvent = manager.startOtaUpdate()

    /** Disconnects, and stops the update banner's re-prints. */
    fun close() {
        Bridge.removeListener(bridgeListener)
        manager.disconnect()
        updateCheck.stop()
    }
}
