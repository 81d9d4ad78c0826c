package com.garvira.bluetoothsdk

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Background "is this SDK out of date?" check for Android.
 *
 * Sends one best-effort POST; when the reply is actionable, the banner from
 * [BluetoothSdkUpdateNotice] is handed to `onNotice` and re-printed every
 * [REPRINT_INTERVAL_MINUTES] until [stop] is called. This only ever produces a log line,
 * never an on/off gate.
 */
class BluetoothSdkUpdateCheck(
    context: Context,
    private val surface: String,
    private val sdkVersion: String = "3.5.0-dev.1503",
    /**
     * Raw request body in, raw response body out; null when no usable response was received.
     * Defaults to the companion's POST.
     */
    private val transport: (String) -> String? = Companion::post,
    private val onNotice: (String, BluetoothSdkUpdateCheckResult) -> Unit,
) {
    companion object {
        const val UPDATE_CHECK_URL = "https://core.vendor.example/api/client/bluetooth-sdk/update-check"

        /** System property that points the check at another server, such as a local one. */
        const val UPDATE_CHECK_URL_PROPERTY = "garvira.updateCheckUrl"

        /**
         * Connect and read each get this limit, so one stalled request can hold the single shared
         * worker for about 8 seconds and delay every other instance's check.
         */
        private const val TIMEOUT_MS = 4000

        /** Re-print the banner at most this often. */
        const val REPRINT_INTERVAL_MINUTES = 15L

        /** One daemon worker shared by all instances in the app process. */
        private val executor: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "GarviraBluetoothSdkUpdateCheck").apply { isDaemon = true }
            }

        /** Blank and "unknown" versions are never reported. */
        fun isCheckable(version: String): Boolean = version.isNotBlank() && version != "unknown"

        private fun post(body: String): String? {
            val connection = URL(System.getProperty(UPDATE_CHECK_URL_PROPERTY) ?: UPDATE_CHECK_URL).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS

                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // doOutput must be set before outputStream is opened. toByteArray() encodes as
                // UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }

                // Only 200 counts as an answer; any other status, 2xx included, is treated like no
                // response.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    return connection.inputStream.bufferedReader().use { it.readText() }
                }
                // Close the error body too.
                connection.errorStream?.close()
                return null
            } catch (_: Exception) {
                // Offline / timeout / DNS: stay silent.
                return null
            } finally {
                // Runs on every path, after the success body has already been read into a string.
                connection.disconnect()
            }
        }

        /** Block until the shared worker's current queue has drained. */
        internal fun awaitIdle() {
            // The worker has one thread, so this empty task finishes only after tasks queued
            // before it. Reprints that are not yet due are not waited for.
            executor.submit { }.get()
        }
    }

    /**
     * Only the application context is kept, so the instance never holds an Activity alive.
     */
    private val appContext = context.applicationContext

    /** The scheduled banner reprint, if any. */
    private var reprint: ScheduledFuture<*>? = null

    /**
     * Guarded by lock and never reset: once stopped, an instance shows no banner even if start is
     * called again.
     */
    private var stopped = false
    private val lock = Any()

    /** Fire the check in the background. No-op when the SDK version is not checkable. */
    fun start() {
        if (!isCheckable(sdkVersion)) return
        try {
            // Exceptions from the transport, parsing or onNotice are swallowed, and a rejected
            // submit is ignored. The check is best-effort.
            executor.execute { runCatching { check() } }
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * Stop the reprint loop and suppress any in-flight check's banner. It cannot cancel a
     * running POST.
     */
    fun stop() {
        synchronized(lock) {
            stopped = true
            // A reprint already running is not interrupted, but it needs the lock and will see
            // stopped.
            reprint?.cancel(false)
            reprint = null
        }
    }

    private fun check() {
        // No response, a malformed reply or a non-actionable result each end the check with no
        // banner and no reprint.
        val responseBody = transport(requestBody().toString()) ?: return
        val result = BluetoothSdkUpdateCheckResult.parse(responseBody) ?: return
        val banner = BluetoothSdkUpdateNotice.banner(sdkVersion, result, surface) ?: return

        synchronized(lock) {
            // If stop ran while the POST was in flight, its banner is dropped here.
            if (stopped) return
            onNotice(banner, result)
            // Only an actionable result gets re-prints; one from an earlier start is replaced.
            reprint?.cancel(false)
            reprint =
                executor.scheduleAtFixedRate(
                    {
                        // Same lock as stop, so no notice fires after stop returns. If onNotice
                        // throws here, the executor suppresses all later reprints. The first
                        // reprint comes 15 minutes after the first print.
                        synchronized(lock) {
                            if (!stopped) onNotice(banner, result)
                        }
                    },
                    REPRINT_INTERVAL_MINUTES,
                    REPRINT_INTERVAL_MINUTES,
                    TimeUnit.MINUTES,
                )
        }
    }

    internal fun requestBody(): JSONObject {
        val host = BluetoothSdkAnalyticsHost.resolve(appContext)
        return JSONObject().apply {
            put("install_id", BluetoothSdkInstallId.get(appContext))
            put("app_identifier", appContext.packageName)
            // Host fields are only sent when the host provided them.
            host.appVersion?.let { put("app_version", it) }
            host.appBuild?.let { put("app_build", it) }
            put("app_build_type", host.buildType)
            put("app_install_source", host.installSource)
            host.environment?.let { put("app_environment", it) }
            put("sdk_version", sdkVersion)
            put("sdk_platform", "android")
            put("sdk_surface", surface)
            put("os_platform", "android")
            // API level as text, such as "34", not the release name.
            put("os_version", Build.VERSION.SDK_INT.toString())
        }
    }
}
