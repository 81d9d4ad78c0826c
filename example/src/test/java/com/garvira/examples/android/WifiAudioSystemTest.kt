/*
 * Checks the Wi-Fi, Audio and System screens of the example app under Robolectric, driven by
 * AppDriver and paired in setUp with a GarviraLiveGlasses stub. Each test reads results from three
 * places: text the app shows, the stub's own settings, volume and network, and platform side
 * effects that Robolectric records, such as started intents, the clipboard and scripted
 * ShadowMediaPlayer playback. The run helper pairs a tap with settle for buttons that start work.
 */
package com.garvira.examples.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.provider.Settings
import com.garvira.stubs.glasses.GarviraLiveGlasses
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WifiAudioSystemTest {
    private val live = GarviraLiveGlasses()
    private lateinit var app: AppDriver
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        app = AppDriver.pairedWith(live)
    }

    @After
    fun tearDown() = app.close()


    private fun run(label: String) {
        app.tap(label)
        app.settle()
    }

    @Test
    fun wifiScanCredentialsAndForget() {
        app.tap("Wi-Fi")
        run("Scan networks")
        app.expect("HomeNet · secured · 4/4")
        app.expect("Cafe Guest · open · 2/4")

        app.tap("Use HomeNet")
        app.type("Password for HomeNet", "wrong")
        run("Send credentials")
        // A wrong password surfaces the wrong_password code in the failure line; retyping the
        // right one then connects.
        app.expect("Failed: Send Wi-Fi credentials - HomeNet: wrong_password")
        app.type("Password for HomeNet", "correct-horse")
        run("Send credentials")
        app.expect("Connected to HomeNet")
        app.expect("SDK bluetooth_sdk_wifi_setup")

        app.tap("Use Cafe Guest")
        // The open network is sent without typing a password.
        run("Send credentials")
        app.expect("Connected to Cafe Guest")
        run("Forget network")
        app.expect("Not on Wi-Fi")
        app.expect("Wi-Fi: forgot Cafe Guest")

        app.tap("Open Wi-Fi settings")
        // nextStartedActivity takes the next intent Robolectric recorded, here the one fired by
        // the Wi-Fi settings button.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun galleryModeHotspotAndGalleryServer() {
        app.tap("Wi-Fi")
        run("Gallery mode")
        assertEquals(true, live.settings["gallery_mode"])
        run("Hotspot")
        app.expect("Hotspot Garvira-7F3A · password gl-4821-ap")
        app.expect("SDK bluetooth_sdk_hotspot_started")
        // Both !! fail the test if starting the hotspot left no hotspot state or no server URL.
        val serverUrl = app.controller.state.hotspot!!.serverUrl!!

        app.tap("Copy server URL")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(serverUrl, clipboard.primaryClip!!.getItemAt(0).text)

        run("Open gallery server")
        app.expect("Gallery server answers at $serverUrl")
        val browser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to serverUrl, browser.action to browser.dataString)

        live.network.galleryServerUp = false
        run("Open gallery server")
        app.expect("Gallery server returned HTTP 503")

        run("Hotspot")
        app.idle(100)
        app.expect("Hotspot link lost")
        app.expect("TX glasses hotspot link lost")
    }

    @Test
    fun audioRouteVolumeMicAndSystemItems() {
        app.tap("Audio")
        run("Refresh audio route")
        app.expect("A2DP: connected")
        app.expect("HFP: connected")
        run("Refresh volume")
        app.expect("Glasses volume: 8 / 15")
        run("Volume +")
        app.expect("Glasses volume: 9 / 15")
        run("Volume -")
        // 8 goes to 9 and back, so the stub's volume must end where it started.
        assertEquals(8, live.volume)

        // Registers playback info for the recording path the app plays: 300 ms long with no
        // preparation delay, so the 500 ms idle below runs past its end and micPlaying must be
        // false.
        val wav = DataSource.toDataSource(File(context.cacheDir, "mic.wav").path)
        ShadowMediaPlayer.addMediaInfo(wav, ShadowMediaPlayer.MediaInfo(300, 0))
        run("Record mic")
        app.idle(400)
        run("Stop and play")
        app.expect("from the glasses' mic")
        app.expect("SDK bluetooth_sdk_mic_session")
        app.idle(500)
        assertFalse(app.controller.state.micPlaying)

        // Same file, now scripted to fail 100 ms in with MEDIA_ERROR_UNKNOWN (1) and extra -1004,
        // which the app must show as 1/-1004 once the 300 ms idle passes that point.
        ShadowMediaPlayer.addMediaInfo(wav, ShadowMediaPlayer.MediaInfo(300, 0).apply { scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004) })
        run("Record mic")
        run("Stop and play")
        app.idle(300)
        app.expect("TX mic playback failed: 1/-1004")
        assertFalse(app.controller.state.micPlaying)

        app.tap("System")
        run("Request")
        app.expect("App 1.4.2, build 1402, BES 17.2, MTK 5.1.0")
        run("On")
        assertEquals(true, live.settings["gesture_double_tap"])
        run("Enable")
        app.idle(200)
        // Wi-Fi ADB must fail here because the glasses never joined Wi-Fi in this test.
        app.expect("Wi-Fi ADB The glasses are not on Wi-Fi")
    }
}
