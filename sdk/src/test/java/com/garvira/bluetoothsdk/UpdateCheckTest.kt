package com.garvira.bluetoothsdk

import com.garvira.stubs.servers.UpdateCheckServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val configured = System.getProperty(BluetoothSdkUpdateCheck.UPDATE_CHECK_URL_PROPERTY)

    @After
    fun tearDown() {
        System.setProperty(BluetoothSdkUpdateCheck.UPDATE_CHECK_URL_PROPERTY, configured)
    }

    private fun bannersFrom(latest: String, minimum: String): List<String> =
        UpdateCheckServer(latest, minimum).use { server ->
            System.setProperty(BluetoothSdkUpdateCheck.UPDATE_CHECK_URL_PROPERTY, server.url)
            // Cleared so that only this instance's log lines are returned.
            ShadowLog.clear()
            val sdk = GarviraBluetoothSdk(RuntimeEnvironment.getApplication())
            // Waited on before close and before the log is read, so that the check's outcome is
            // included.
            BluetoothSdkUpdateCheck.awaitIdle()
            sdk.close()
            ShadowLog.getLogsForTag("GarviraBluetoothSdk").map { it.msg }
        }

    @Test
    fun outdatedSdkPrintsBannerAndCurrentOnePrintsNothing() {
        val banner = bannersFrom("3.6.0", "3.0.0").single()
        assertTrue(banner, banner.contains("GARVIRA BLUETOOTH SDK UPDATE AVAILABLE"))
        assertTrue(banner, banner.contains("Installed: ${BuildConfig.SDK_VERSION}    Latest: 3.6.0"))
        assertTrue(bannersFrom(latest = "3.5.0-dev.1503", minimum = "3.0.0").isEmpty())
        // A raised minimum turns the banner into the unsupported notice.
        assertTrue(bannersFrom("3.6.0", "3.5.0").single().contains("IS NO LONGER SUPPORTED"))
    }

    @Test
    fun requestBodyNamesTheHostApp() {
        val app = RuntimeEnvironment.getApplication()
        val body = BluetoothSdkUpdateCheck(app, "android", onNotice = { _, _ -> }).requestBody()
        assertEquals(app.packageName, body.getString("app_identifier"))
        assertEquals("35", body.getString("os_version"))
    }
}
