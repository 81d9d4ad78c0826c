package com.garvira.examples.android

import com.garvira.stubs.glasses.G2Glasses
import com.garvira.stubs.glasses.GarviraDisplayGlasses
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.glasses.GlassesWorld
import com.garvira.stubs.servers.MediaServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example app's host here: starts MainActivity under Robolectric with the glasses stand-ins
 * powered on in range and the laptop media server stand-in on loopback, prints the screen, then
 * performs each step of -Dtap (comma-separated) and prints the screen after it. A step is a label
 * to tap, "Field label=text" to type into a field, or "wait:SECONDS"; {upload} and {streamPort} in a
 * step stand for the media server's upload URL and stream port. Run it with tools/run-app.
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
        val app = AppDriver()
        print("start", app)
        System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { raw ->
            val step = raw.replace("{upload}", server.uploadUrl).replace("{streamPort}", server.streamPort.toString())
            when {
                step.startsWith("wait:") -> app.idle(step.removePrefix("wait:").toLong() * 1000)
                '=' in step -> app.type(step.substringBefore('='), step.substringAfter('='))
                else -> app.tap(step)
            }
            app.settle()
            print(step, app)
            println("  (glasses) ${live.name} shows ${live.displayedText ?: "nothing"}; Even G2 shows ${g2.displayedText ?: "nothing"}")
        }
    }

    private fun print(step: String, app: AppDriver) {
        println("──── after: $step")
        app.screen().forEach { println("  $it") }
    }
}
