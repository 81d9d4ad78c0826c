/*
 * Turns ConnectivityManager callbacks for one requested SoftAp network into updates of the owning
 * ScopedSoftApNetwork, changing owner fields under owner.lock only after owner.state accepts the
 * generation value this callback was built with. Availability, link-property and
 * foreground-capability events each feed owner.readiness, and whichever event leaves readiness
 * satisfied releases the ready latch. Once accepted, unavailable and lost events release the latch
 * unconditionally, so a waiter also wakes on failure and must read owner state to tell the
 * outcomes apart. Trace stages record each accepted event after the lock is released.
 */
package com.garvira.bluetoothsdk.hotspot

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Network callbacks for one requested SoftAp network. Events from a stale request generation
 * are ignored; the latch is released once readiness is satisfied or the request fails.
 */
internal class ScopedSoftApNetworkRequestOnceCallback(
        private val manager: ConnectivityManager,
        private val owner: ScopedSoftApNetwork,
        private val ssid: String,
        private val startedAtMs: Long,
        private val ready: CountDownLatch,
        private val generation: Ref.IntRef
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Link properties and the first IPv4 address are read before the lock is taken, so the
         * lock guards only the state check and the field writes; when no link properties come
         * back, the readiness seed gets a null interface name.
         */
        override fun onAvailable(available: Network) {
            val linkProperties = manager.getLinkProperties(available)
            val ipv4 = owner.firstIpv4(linkProperties)
            synchronized(owner.lock) {
                if (!owner.state.onAvailable(generation.element)) return
                owner.network = available
                owner.localIpv4 = ipv4
                owner.readiness.onAvailable()
                owner.readiness.seedLinkProperties(linkProperties?.interfaceName, ipv4)
            }
            SoftApTrace.stage(
                "scoped_network_available",
                "ssid" to ssid,
                "localIpv4" to ipv4,
                "joinMs" to (System.currentTimeMillis() - startedAtMs),
                "defaultNetworkIsCellular" to owner.defaultNetworkIsCellular(manager)
            )
            // Interface snapshot: which interface the network claims versus which one owns the address.
            val table = NetworkFacts.snapshot()
            SoftApTrace.stage(
                "scoped_network_ifaddrs",
                "localIpv4" to ipv4,
                "claimed" to (linkProperties?.interfaceName ?: "none"),
                "owner" to (ipv4?.let { NetworkFacts.ownerOf(it, table) } ?: "ABSENT"),
                "gatherable" to NetworkFacts.render(NetworkFacts.gatherable(table))
            )
            // Counting down a latch that is already at zero has no effect, so later callbacks that
            // find readiness satisfied again do no harm.
            if (owner.readiness.callbacksSatisfied()) ready.countDown()
        }

        override fun onLinkPropertiesChanged(changed: Network, properties: LinkProperties) {
            val ipv4 = owner.firstIpv4(properties)
            synchronized(owner.lock) {
                if (!owner.state.accepts(generation.element)) return
                // A null address keeps the previous localIpv4, but readiness is still told about
                // the null.
                if (ipv4 != null) owner.localIpv4 = ipv4
                owner.readiness.onLinkProperties(properties.interfaceName, ipv4)
            }
            SoftApTrace.stage(
                "scoped_link_properties",
                "interface" to (properties.interfaceName ?: "none"),
                "localIpv4" to (ipv4 ?: "none")
            )
            if (owner.readiness.callbacksSatisfied()) ready.countDown()
        }

        override fun onCapabilitiesChanged(changed: Network, capabilities: NetworkCapabilities) {
            // Capabilities without the foreground capability are dropped before any locking, so
            // only foreground updates can advance readiness.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) return
            synchronized(owner.lock) {
                if (!owner.state.accepts(generation.element)) return
                owner.readiness.onCapabilities()
            }
            if (owner.readiness.callbacksSatisfied()) ready.countDown()
        }

        override fun onUnavailable() {
            synchronized(owner.lock) {
                if (!owner.state.onUnavailable(generation.element)) return
            }
            SoftApTrace.failure("scoped_network_unavailable", "ssid" to ssid)
            ready.countDown()
        }

        override fun onLost(lost: Network) {
            var listener: ScopedSoftApNetwork.Listener? = null
            synchronized(owner.lock) {
                if (!owner.state.onLost(generation.element)) return
                owner.network = null
                owner.localIpv4 = null
                listener = owner.listener
            }
            SoftApTrace.failure("scoped_network_lost", "ssid" to ssid)
            ready.countDown()
            // The listener is read inside the lock but called after it is released, so listener
            // code never runs while owner.lock is held.
            listener?.onLost(ScopedNetworkError.Lost(ssid))
        }
    }
