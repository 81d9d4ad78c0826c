// Stand-in for the vendor's SDK update-check server, on loopback. It answers
// POST /api/client/bluetooth-sdk/update-check by comparing the posted sdk_version with the
// newest and oldest supported versions it is given.
package com.garvira.stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class UpdateCheckServer(
    private val latestVersion: String,
    private val minimumSupportedVersion: String,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/client/bluetooth-sdk/update-check"

    init {
        server.createContext("/api/client/bluetooth-sdk/update-check") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST") {
                    it.sendResponseHeaders(405, -1)
                    return@use
                }
                val version = JSONObject(it.requestBody.readBytes().decodeToString()).getString("sdk_version")
                val status = when {
                    compareVersions(version, minimumSupportedVersion) < 0 -> "unsupported"
                    compareVersions(version, latestVersion) < 0 -> "update_available"
                    else -> "up_to_date"
                }
                val body = JSONObject()
                    .put("status", status)
                    .put("channel", "stable")
                    .put("latestVersion", latestVersion)
                    .put("minimumSupportedVersion", minimumSupportedVersion)
                    .toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** Numeric parts first; a pre-release ("3.5.0-dev.2") is older than its release ("3.5.0"). */
        fun compareVersions(a: String, b: String): Int {
            val (coreA, preA) = a.split('-', limit = 2).let { it[0] to it.getOrNull(1) }
            val (coreB, preB) = b.split('-', limit = 2).let { it[0] to it.getOrNull(1) }
            val numbersA = coreA.split('.').map { it.toIntOrNull() ?: 0 }
            val numbersB = coreB.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(numbersA.size, numbersB.size)) {
                val diff = numbersA.getOrElse(i) { 0 } - numbersB.getOrElse(i) { 0 }
                if (diff != 0) return diff
            }
            return when {
                preA == preB -> 0
                preA == null -> 1
                preB == null -> -1
                else -> compareVersions(preA.filter { it.isDigit() || it == '.' }.trim('.'), preB.filter { it.isDigit() || it == '.' }.trim('.'))
            }
        }
    }
}
