package com.garvira.examples.android

import android.util.Log
import com.garvira.bluetoothsdk.BluetoothSdkUpdateCheck
import com.garvira.stubs.glasses.G2Glasses
import com.garvira.stubs.glasses.GarviraDisplayGlasses
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.glasses.GlassesWorld
import com.garvira.stubs.servers.MediaServer
import com.garvira.stubs.servers.UpdateCheckServer
import java.io.File
import java.io.RandomAccessFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The example app's host here: starts MainActivity under Robolectric with the glasses stand-ins
 * powered on in range, the laptop media server stand-in and the SDK update-check stand-in (newest
 * version -DlatestSdk) on loopback, prints the screen, then performs each step of -Dtap
 * (comma-separated) and prints the screen after it. A step is a label to tap, "Field label=text" to
 * type into a field, or "wait:SECONDS"; {upload} and {streamPort} in a step stand for the media
 * server's upload URL and stream port. Run it with tools/run-app; it is no test of `tools/test`.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val live = GarviraLiveGlasses()
        val g2 = G2Glasses()
        if (System.getProperty("glasses") != "none") GlassesWorld.powerOn(live, g2, GarviraDisplayGlasses())
        val server = MediaServer()
        println("media server: upload URL ${server.uploadUrl}, stream port ${server.streamPort}")
        val updates = UpdateCheckServer(System.getProperty("latestSdk") ?: "3.6.0", "3.0.0")
        System.setProperty(BluetoothSdkUpdateCheck.UPDATE_CHECK_URL_PROPERTY, updates.url)
        // Robolectric's MediaPlayer plays only a file whose length it is told: the app's WAV recording.
        val wav = File(RuntimeEnvironment.getApplication().cacheDir, "mic.wav")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(wavDurationMs(wav), 0) }
        val app = AppDriver()
        // The SDK's update check answers in the background; its banner, if any, goes to the log.
        fun banners() = ShadowLog.getLogsForTag("GarviraBluetoothSdk").filter { it.type == Log.WARN }
        repeat(20) { if (banners().isEmpty()) Thread.sleep(100) }
        banners().forEach { println(it.msg) }
        print("start", app)
        System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { raw ->
            val step = raw.replace("{upload}", server.uploadUrl).replace("{streamPort}", server.streamPort.toString())
            when {
                step.startsWith("wait:") -> app.idle(step.removePrefix("wait:").toLong() * 1000)
                '=' in step -> app.type(step.substringBefore('='), step.substringAfter('='))
                else -> runCatching { app.tap(step) }.onFailure { println("──── refused: ${it.message}") }
            }
            app.settle()
            print(step, app)
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { println("  (phone) opens ${it.action} ${it.dataString.orEmpty()}") }
            println("  (glasses) ${live.name} shows ${live.displayedText ?: "nothing"}; Even G2 shows ${g2.displayedText ?: "nothing"}")
        }
    }

    /** The length of a PCM WAV file: its data bytes over the byte rate in its header. */
    private fun wavDurationMs(wav: File): Int = RandomAccessFile(wav, "r").use { file ->
        file.seek(28)
        val byteRate = Integer.reverseBytes(file.readInt())
        ((file.length() - 44) * 1000 / byteRate).toInt()
    }

    private fun print(step: String, app: AppDriver) {
        println("──── after: $step")
        app.screen().forEach { println("  $it") }
    }
}
