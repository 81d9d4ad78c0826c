package com.garvira.bluetoothsdk.hotspot

import com.garvira.bluetoothsdk.Bridge
import java.net.Inet4Address
import java.net.NetworkInterface

/** Hotspot join stages and failures, as log lines. */
internal object SoftApTrace {
    fun stage(name: String, vararg facts: Pair<String, Any?>) = Bridge.log("SOFTAP: $name ${render(facts)}")

    fun failure(name: String, vararg facts: Pair<String, Any?>) = Bridge.log("SOFTAP: FAILED $name ${render(facts)}")

    private fun render(facts: Array<out Pair<String, Any?>>) = facts.joinToString(" ") { "${it.first}=${it.second}" }
}

/** The phone's network interfaces and their IPv4 addresses. */
internal object NetworkFacts {
    data class Entry(val interfaceName: String, val ipv4: String, val up: Boolean, val loopback: Boolean)

    fun snapshot(): List<Entry> = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().flatMap { nic ->
            nic.inetAddresses.toList().filterIsInstance<Inet4Address>().map {
                Entry(nic.name, it.hostAddress ?: "", nic.isUp, nic.isLoopback)
            }
        }
    }.getOrDefault(emptyList())

    /** The interface that holds [ipv4], or null. */
    fun ownerOf(ipv4: String, table: List<Entry>): String? = table.firstOrNull { it.ipv4 == ipv4 }?.interfaceName

    /** The addresses a peer on the hotspot could reach: up and not loopback. */
    fun gatherable(table: List<Entry>): List<Entry> = table.filter { it.up && !it.loopback }

    fun render(entries: List<Entry>): String =
        entries.joinToString(",") { "${it.interfaceName}=${it.ipv4}" }.ifEmpty { "none" }
}
