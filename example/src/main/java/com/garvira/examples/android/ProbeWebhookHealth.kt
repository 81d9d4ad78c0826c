/*
 * Checks whether this device can reach the media server by sending a GET to a health URL derived
 * from the upload URL. A 2xx status yields a WebhookReachability carrying that URL and its host,
 * while timeouts, DNS failures and other I/O errors become messages naming the URL and the likely
 * cause.
 */
package com.garvira.examples.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * Runs on the IO dispatcher because responseCode blocks on the network. Callers only ever see
 * IllegalStateException.
 */
internal suspend fun probeWebhookHealth(uploadUrl: String): WebhookReachability = withContext(Dispatchers.IO) {
    val healthUrl = webhookHealthUrl(uploadUrl)
    val url = URL(healthUrl)
    val conn = url.openConnection() as HttpURLConnection
    try {
        // Both timeouts are 3000 ms, matching the "3s" in the timeout message, so a change here
        // should update that text.
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        val code = conn.responseCode
        // error() throws IllegalStateException, which no IOException catch intercepts, so this
        // message reaches the caller unchanged.
        if (code !in 200..299) {
            error("This app reached $healthUrl, but the media server returned HTTP $code.")
        }
        // The body is closed unread, because only the status code matters.
        conn.inputStream.close()
        WebhookReachability(healthUrl, url.host)
    } catch (error: SocketTimeoutException) {
        throw IllegalStateException("Timed out after 3s while this app tried to GET $healthUrl. This only checks app-device-to-media-server reachability.", error)
    } catch (error: UnknownHostException) {
        throw IllegalStateException("This app could not resolve ${url.host} while checking $healthUrl. Check that the media server URL uses a host this device can reach.", error)
    } catch (error: IOException) {
        throw IllegalStateException("This app could not GET $healthUrl. Check that the media server is running and that this device can reach that host on the local network. (${error.message ?: error.javaClass.simpleName})", error)
    } finally {
        // Runs on success and on every failure path.
        conn.disconnect()
    }
}
