// Stand-in for Garvira Live glasses: one radio that takes newline-ended JSON requests and answers
// each from the glasses' own state (owner, versions, what is on the display, an OTA in progress).
package com.garvira.stubs.glasses

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter

class GarviraLiveGlasses(
    val name: String = "Garvira Live 7F3A",
    val address: String = "F0:0D:00:00:7F:3A",
    var secureFirmware: Boolean = true,
    var appVersion: String = "1.4.2",
    var buildNumber: String = "1402",
    var besFirmwareVersion: String = "17.2",
    var mtkFirmwareVersion: String = "5.1.0",
    var updateVersion: String? = "1.5.0",
    var pairingMode: Boolean = false,
    var pairingCode: String = "4821",
) : Glasses() {
    companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc0a5e")
        val WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dc0a5e")
        val NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc0a5e")
        const val MANUFACTURER_ID = 0x0A5E
        const val OTA_STEP_MS = 1_000L
        val A2DP_SINK: ParcelUuid = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb")
    }

    /** Request types these glasses leave unanswered, as older firmware does. */
    val ignores = mutableSetOf<String>()

    var bonded = false
        private set
    var owner = false
        private set
    var displayedText: String? = null
        private set

    private val service = messageService(SERVICE, WRITE, NOTIFY)
    private val incoming = StringBuilder()
    private val main = Handler(Looper.getMainLooper())
    private var otaSession = 0

    override val mtu get() = 247

    override fun adverts(): List<Advert> {
        val flags = (if (pairingMode) 1 else 0) or (if (secureFirmware) 4 else 0)
        return listOf(Advert(address, name, MANUFACTURER_ID, byteArrayOf(flags.toByte(), 1) + pairingCode.toByteArray()))
    }

    override fun service(address: String) = service.takeIf { address == this.address }

    /** Bonded glasses offer the phone their Classic audio profiles (A2DP and headset) to connect. */
    override fun onBond(address: String, bonded: Boolean) {
        this.bonded = bonded
        val adapter = Shadow.extract<ShadowBluetoothAdapter>(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
        listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).forEach {
            if (bonded) adapter.setProfileProxy(it, GlassesAudioProfile(it)) else adapter.setProfileConnectionState(it, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    override fun uuids(address: String) = arrayOf(A2DP_SINK)

    override fun onWrite(address: String, bytes: ByteArray, reply: (ByteArray) -> Unit): Int {
        // Secure firmware takes writes only from its owner, or from a phone bonded to pair.
        if (secureFirmware && !owner && !bonded) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        incoming.append(bytes.decodeToString())
        while (true) {
            val end = incoming.indexOf("\n").takeIf { it >= 0 } ?: break
            val request = JSONObject(incoming.substring(0, end))
            incoming.delete(0, end + 1)
            val type = request.getString("type")
            if (type in ignores) continue
            val answer = handle(type, request) ?: continue
            reply((answer.put("type", type).put("id", request.getString("id")).toString() + "\n").toByteArray())
        }
        return BluetoothGatt.GATT_SUCCESS
    }

    private fun handle(type: String, request: JSONObject): JSONObject? = when (type) {
        "hello" -> JSONObject().put("secureFirmware", secureFirmware).put("ownerCommitted", owner).put("volume", volume)
        "pair_select" -> {
            owner = true
            pairingMode = false
            JSONObject().put("ownerCommitted", true)
        }
        "unpair" -> {
            owner = false
            JSONObject().put("ok", true)
        }
        "version_info" -> JSONObject().put("appVersion", appVersion).put("buildNumber", buildNumber)
            .put("besFirmwareVersion", besFirmwareVersion).put("mtkFirmwareVersion", mtkFirmwareVersion)
            .put("updateVersion", updateVersion ?: JSONObject.NULL)
        "display_text" -> {
            displayedText = request.getString("text")
            JSONObject().put("ok", true)
        }
        "clear_display" -> {
            displayedText = null
            JSONObject().put("ok", true)
        }
        "ota_start" -> {
            val target = updateVersion
            if (target == null) {
                JSONObject().put("accepted", false).put("message", "No update is ready on the glasses")
            } else {
                val session = "ota-${++otaSession}"
                stepOta(session, target, 0)
                JSONObject().put("accepted", true).put("sessionId", session)
            }
        }
        "photo_defaults", "set_setting" -> {
            settings[request.optString("setting", type)] = request.opt("enabled") ?: request.opt("size")
            JSONObject().put("ok", true)
        }
        "camera_warm_up" -> JSONObject().put("status", "warm").put("ready", true)
        "photo" -> camera.photo(request)
        "video_start" -> camera.startVideo(request)
        "video_stop" -> camera.stopVideo(request)
        "stream_start" -> camera.startStream(request)
        "stream_stop" -> camera.stopStream()
        "wifi_scan", "wifi_connect", "wifi_forget", "hotspot", "wifi_adb" -> network.handle(type, request)
        "set_volume" -> {
            volume = request.getInt("level").coerceIn(0, 15)
            JSONObject().put("level", volume).put("statusCode", "ok")
        }
        "mic" -> {
            mic.enabled = request.getBoolean("enabled")
            JSONObject().put("ok", true)
        }
        else -> null
    }

    /** Settings the phone changed, by name. */
    val settings = mutableMapOf<String, Any?>()
    var volume = 8
        private set

    /** Sends an event, as the glasses do on their own. */
    internal fun event(event: JSONObject) = push(address, (event.toString() + "\n").toByteArray())

    val camera = GlassesCamera(this)
    val network = GlassesNetwork(this)
    private val mic = GlassesMic(this)

    /** Download, then install, a quarter at a time; then the glasses run the new version. */
    private fun stepOta(session: String, target: String, step: Int) {
        main.postDelayed({
            val progress = (step + 1) * 25
            val status = when {
                progress >= 100 -> "complete"
                progress <= 50 -> "downloading"
                else -> "installing"
            }
            if (status == "complete") {
                appVersion = target
                updateVersion = null
            }
            val event = JSONObject().put("type", "ota_status").put("sessionId", session).put("status", status)
                .put("progress", progress).put("stepType", status).put("totalSteps", 4)
            event(event)
            if (status != "complete") stepOta(session, target, step + 1)
        }, OTA_STEP_MS)
    }
}
