/*
 * Drives the example app through AppDriver, paired with a GarviraLiveGlasses stub, against a local
 * MediaServer stub to check the Stream screen under Robolectric. setUp pairs, opens Camera and
 * types the server's upload URL before opening Stream, so every test starts on that screen. The
 * stream helper types a target URL and starts streaming. The tests cover RTMP and SRT previews
 * with settings that survive a new AppDriver, a preview that never becomes ready, and the direct
 * WebRTC phone receiver.
 */
package com.garvira.examples.android

import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.servers.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamScreenTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets fresh glasses and
     * server stubs.
     */
    private val live = GarviraLiveGlasses()
    private val server = MediaServer()
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        app = AppDriver.pairedWith(live)
        app.tap("Camera")
        app.type("Media server upload URL", server.uploadUrl)
        app.tap("Stream")
    }

    @After
    fun tearDown() {
        app.close()
        server.close()
    }


    private fun stream(url: String) {
        app.type("Stream URL", url)
        app.tap("Start stream")
        app.settle()
        app.idle(1_500)
    }

    @Test
    fun twoStreamsGetTheirLocalPreviewAndSettingsOutliveARestart() {
        stream("rtmp://127.0.0.1:${server.streamPort}/live/demo")
        app.expect("RTMP preview ready")
        app.expect("HLS player playing")
        // Emptying the server's stream set stands for the media path going away; after 2 500 ms
        // the app must show the frozen-preview warning.
        server.liveStreams.clear()
        app.idle(2_500)
        app.expect("RTMP media path lost; preview may be frozen")
        app.tap("Stop stream")
        app.settle()
        app.expect("Stream stopped")
        app.expect("SDK bluetooth_sdk_stream_started")

        app.tap("SRT")
        stream("srt://127.0.0.1:${server.streamPort}?streamid=publish:live/two")
        app.expect("SRT preview ready")
        assertEquals(setOf("live/two"), server.liveStreams)
        app.tap("24 fps")
        app.settle()
        assertEquals(24, app.controller.state.streamFps)
        assertTrue(server.liveStreams.isNotEmpty())
        app.tap("Stop stream")
        app.settle()
        app.expect("SDK bluetooth_sdk_stream_ended")
        // Toggled just before closing, so the new driver below can only see it if the first one
        // stored it.
        app.tap("Cloud server")
        app.close()

        // A driver made without pairing; the four checks show that fps, the cloud flag, the
        // protocol and the target URL outlive the close.
        app = AppDriver()
        with(app.controller.state) {
            assertEquals(24, streamFps)
            assertTrue(streamCloudServerEnabled)
            assertEquals("srt", streamProtocol)
            assertEquals("srt://127.0.0.1:${server.streamPort}?streamid=publish:live/two", streamTargetUrl)
        }
    }

    @Test
    fun previewThatNeverBecomesReadyGetsTheReachabilityMessage() = MediaServer().use { elsewhere ->
        stream("rtmp://127.0.0.1:${elsewhere.streamPort}/live/lost")
        app.idle(11_000)
        app.expect("Stream requested; preview is still starting")
        app.expect("No RTMP preview yet: check that the glasses' Wi-Fi reaches 127.0.0.1:${elsewhere.streamPort}")
        app.expect("TX RTMP preview did not become ready")
    }

    @Test
    fun directPhoneWebRtcReceiverTakesTheStreamAndClearsAfterFiveSeconds() {
        app.tap("Direct to this phone (WebRTC)")
        app.tap("Start stream")
        app.settle()
        app.idle(500)
        app.expect("GST pipeline state PLAYING")
        app.expect("WHIP POST /whip")
        app.expect("Last event: WebRTC phone receiver: pipeline state PLAYING")
        app.expect("Phone receiver running, preview ready")
        app.tap("Stop stream")
        app.settle()
        // 5 500 ms runs just past the five seconds named by the test, after which the receiver
        // must be reported stopped.
        app.idle(5_500)
        app.expect("GST WebRTC direct phone stopped")
        assertFalse(app.controller.state.directStreamReceiverRunning)
    }
}
