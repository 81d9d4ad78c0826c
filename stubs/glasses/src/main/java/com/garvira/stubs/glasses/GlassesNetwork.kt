// The Wi-Fi and hotspot of the Garvira Live stand-in. The networks it sees and their passwords are
// its own; its hotspot is joined through GlassesHotspot (the phone's ConnectivityManager) and serves
// the photos in its storage from a gallery server on loopback.
package com.garvira.stubs.glasses

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

class GlassesNetwork(private val glasses: GarviraLiveGlasses) {
    class WifiNetwork(val ssid: String, val password: String?, val signal: Int)

    val networks = mutableListOf(WifiNetwork("HomeNet", "correct-horse", 4), WifiNetwork("Cafe Guest", null, 2), WifiNetwork("Office", "office123", 3))
    var connectedSsid: String? = null
        private set
    var hotspotOn = false
        private set
    val hotspotSsid get() = "Garvira-${glasses.name.takeLast(4)}"
    val hotspotPassword get() = "gl-${glasses.pairingCode}-ap"

    /** Whether the gallery server answers while the hotspot is on. */
    var galleryServerUp = true
    private var gallery: HttpServer? = null

    fun handle(type: String, request: JSONObject): JSONObject = when (type) {
        "wifi_scan" -> JSONObject().put("networks", JSONArray(networks.map { JSONObject().put("ssid", it.ssid).put("secured", it.password != null).put("signal", it.signal) }))
        "wifi_connect" -> {
            val network = networks.firstOrNull { it.ssid == request.getString("ssid") }
            val password = request.optString("password")
            val error = when {
                network == null -> "network_not_found"
                network.password == null && password.isNotEmpty() -> "open_network_takes_no_password"
                network.password != null && network.password != password -> "wrong_password"
                else -> null
            }
            if (error == null) connectedSsid = network!!.ssid
            JSONObject().put("connectedSsid", connectedSsid ?: JSONObject.NULL).put("error", error ?: JSONObject.NULL)
        }
        "wifi_forget" -> {
            val forgotten = connectedSsid == request.getString("ssid")
            if (forgotten) connectedSsid = null
            JSONObject().put("forgotten", forgotten).put("connectedSsid", connectedSsid ?: JSONObject.NULL)
        }
        "hotspot" -> {
            setHotspot(request.getBoolean("enabled"))
            JSONObject().put("enabled", hotspotOn).put("ssid", hotspotSsid).put("password", hotspotPassword)
                .put("serverUrl", gallery?.let { "http://127.0.0.1:${it.address.port}/" } ?: JSONObject.NULL)
        }
        "wifi_adb" -> if (request.getBoolean("enabled") && connectedSsid == null) {
            JSONObject().put("enabled", false).put("error", "The glasses are not on Wi-Fi")
        } else {
            JSONObject().put("enabled", request.getBoolean("enabled")).put("address", "${connectedSsid}:5555")
        }
        else -> JSONObject()
    }

    private fun setHotspot(on: Boolean) {
        hotspotOn = on
        gallery?.stop(0)
        gallery = null
        if (on) {
            gallery = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    exchange.use {
                        if (!galleryServerUp) return@use it.sendResponseHeaders(503, -1)
                        val page = glasses.camera.stored.keys.joinToString("", "<html><body><h1>Gallery</h1>", "</body></html>") { name -> "<p>$name</p>" }
                        it.sendResponseHeaders(200, page.length.toLong())
                        it.responseBody.write(page.toByteArray())
                    }
                }
                start()
            }
        } else {
            GlassesHotspot.dropClients(hotspotSsid)
        }
    }
}

/** The phone's ConnectivityManager when it asks for a Wi-Fi network: a stand-in hotspot in range answers it. */
@Implements(ConnectivityManager::class)
class GlassesHotspot : ShadowConnectivityManager() {
    companion object {
        private val clients = mutableListOf<Triple<String, Network, ConnectivityManager.NetworkCallback>>()

        internal fun dropClients(ssid: String) {
            val lost = synchronized(clients) { clients.filter { it.first == ssid }.also { clients.removeAll(it) } }
            // onLost is called directly on the thread that turns the hotspot off, not posted later
            // as Android's ConnectivityManager does.
            lost.forEach { (_, network, callback) -> callback.onLost(network) }
        }
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        val ssid = specifier.ssidPatternMatcher.path
        val network = GlassesWorld.inRange.filterIsInstance<GarviraLiveGlasses>().map { it.network }
            .firstOrNull { it.hotspotOn && it.hotspotSsid == ssid }
        if (network == null || "\"${network.hotspotPassword}\"" != specifier.wifiConfiguration.preSharedKey) {
            callback.onUnavailable()
            return
        }
        val joined = ShadowNetwork.newInstance(ssid.hashCode() and 0xFFFF)
        val link = LinkProperties().apply {
            interfaceName = "wlan1"
            addLinkAddress(LinkAddress("127.0.0.1/8"))
        }
        setLinkProperties(joined, link)
        synchronized(clients) { clients += Triple(ssid, joined, callback) }
        // The callbacks run at once on the calling thread, before requestNetwork returns, whereas
        // Android's ConnectivityManager delivers them later through its own callback handler.
        callback.onAvailable(joined)
        callback.onLinkPropertiesChanged(joined, link)
        callback.onCapabilitiesChanged(joined, NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND).build())
    }
}
