/*
 * Joins the glasses' hotspot as a Wi-Fi network scoped to this app and tracks whether that request
 * is still the current one. join registers a request callback holding a latch and the request's
 * generation, waits on the latch, then under lock accepts the result only if a network is set and
 * Readiness has seen availability, an IPv4 link and capabilities. RequestState's generation
 * counter, bumped on each join and closed by release, makes events that carry an older generation
 * count for nothing.
 */
package com.garvira.bluetoothsdk.hotspot

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * The glasses' hotspot, joined for this app alone with [ConnectivityManager.requestNetwork] and a
 * Wi-Fi network specifier. [join] blocks until the network is up with an IPv4 address.
 */
class ScopedSoftApNetwork(private val context: Context) {
    fun interface Listener {
        fun onLost(error: ScopedNetworkError)
    }

    /**
     * Guards state, readiness and the network fields whenever join and release read or change
     * them.
     */
    internal val lock = Any()
    internal val state = RequestState()
    internal val readiness = Readiness()

    @Volatile var network: Network? = null
        internal set
    @Volatile var localIpv4: String? = null
        internal set
    @Volatile var listener: Listener? = null

    private var callback: ConnectivityManager.NetworkCallback? = null
    private val manager get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Any earlier request is released first, so only one callback stays registered; an empty
     * password gives an open-network specifier.
     */
    fun join(ssid: String, password: String, timeoutMs: Long): Network {
        release()
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid)
            .apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }.build()
        // Dropping the internet capability lets a hotspot without internet access still match the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val ready = CountDownLatch(1)
        // Carries the generation into the callback; it is set under lock before requestNetwork, so
        // the callback sees the current value.
        val generation = Ref.IntRef()
        synchronized(lock) {
            generation.element = state.begin()
            readiness.reset()
        }
        val next = ScopedSoftApNetworkRequestOnceCallback(manager, this, ssid, System.currentTimeMillis(), ready, generation)
        callback = next
        SoftApTrace.stage("scoped_network_requested", "ssid" to ssid)
        manager.requestNetwork(request, next)
        // False here means the wait ran out, which gives Timeout below; a signal without full
        // readiness gives Unavailable.
        val signalled = ready.await(timeoutMs, TimeUnit.MILLISECONDS)
        synchronized(lock) {
            val joined = network
            if (signalled && joined != null && readiness.callbacksSatisfied()) return joined
        }
        release()
        throw if (signalled) ScopedNetworkError.Unavailable(ssid) else ScopedNetworkError.Timeout(ssid)
    }

    fun release() {
        // With no request held this returns at once, so calling release twice, or before any join,
        // does nothing.
        val previous = callback ?: return
        callback = null
        synchronized(lock) {
            state.close()
            network = null
            localIpv4 = null
        }
        // A failure to unregister is swallowed, so release does not throw.
        runCatching { manager.unregisterNetworkCallback(previous) }
    }

    internal fun firstIpv4(properties: LinkProperties?): String? =
        properties?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress

    internal fun defaultNetworkIsCellular(manager: ConnectivityManager): Boolean =
        manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

    /** One request at a time: callbacks of an older generation, or after the end, change nothing. */
    internal class RequestState {
        private enum class Phase { REQUESTED, AVAILABLE, ENDED }

        private var generation = 0
        private var phase = Phase.ENDED

        /**
         * Going from generation 2 to 3 makes accepts(2) false, so the older request's events are
         * ignored.
         */
        fun begin(): Int {
            generation++
            phase = Phase.REQUESTED
            return generation
        }

        fun close() {
            phase = Phase.ENDED
        }

        fun accepts(generation: Int) = generation == this.generation && phase != Phase.ENDED

        fun onAvailable(generation: Int): Boolean {
            if (!accepts(generation)) return false
            phase = Phase.AVAILABLE
            return true
        }

        /**
         * Unavailable counts only before the network became available; after that only onLost can
         * end the request.
         */
        fun onUnavailable(generation: Int): Boolean {
            if (!accepts(generation) || phase != Phase.REQUESTED) return false
            phase = Phase.ENDED
            return true
        }

        fun onLost(generation: Int): Boolean {
            if (!accepts(generation) || phase != Phase.AVAILABLE) return false
            phase = Phase.ENDED
            return true
        }
    }

    /** Ready once the network is available, has an interface with IPv4, and is in the foreground. */
    internal class Readiness {
        private var available = false
        private var linked = false
        private var foreground = false

        fun reset() {
            available = false
            linked = false
            foreground = false
        }

        fun onAvailable() {
            available = true
        }

        fun seedLinkProperties(interfaceName: String?, ipv4: String?) = onLinkProperties(interfaceName, ipv4)

        fun onLinkProperties(interfaceName: String?, ipv4: String?) {
            // Linked stays true once set, even if later properties lack an interface or IPv4,
            // until reset.
            if (interfaceName != null && ipv4 != null) linked = true
        }

        fun onCapabilities() {
            foreground = true
        }

        fun callbacksSatisfied() = available && linked && foreground
    }
}

/**
 * join throws Timeout when the latch was not signalled in time, and Unavailable when it was but
 * the network was not ready.
 */
sealed class ScopedNetworkError(message: String) : Exception(message) {
    class Lost(val ssid: String) : ScopedNetworkError("Lost the connection to $ssid")
    class Unavailable(val ssid: String) : ScopedNetworkError("Could not join $ssid")
    class Timeout(val ssid: String) : ScopedNetworkError("Timed out joining $ssid")
}
