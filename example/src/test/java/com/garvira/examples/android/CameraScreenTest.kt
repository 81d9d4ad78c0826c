package com.garvira.examples.android

import com.garvira.examples.android.media.PhotoUpload
import com.garvira.stubs.glasses.GarviraLiveGlasses
import com.garvira.stubs.servers.MediaServer
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val live = GarviraLiveGlasses()
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        app = AppDriver.pairedWith(live)
        app.tap("Camera")
    }

    @After
    fun tearDown() = app.close()


    @Test
    fun photosAndVideoGoToTheLaptopServer() = MediaServer().use { server ->
        app.type("Media server upload URL", server.uploadUrl)
        app.tap("Test webhook")
        app.settle()
        app.expect("Camera: webhook reachable (127.0.0.1)")

        app.tap("Take photo")
        app.settle()
        app.idle(3_000)
        app.expect("Camera: loaded photo preview")
        assertEquals(1, server.uploads.size)
        app.expect("Cloud server: ${server.uploads.last().bytes.size} bytes image/jpeg")
        app.expect("SDK bluetooth_sdk_photo_taken")

        app.tap("Video")
        app.tap("Start video")
        app.settle()
        app.tap("Stop video")
        app.settle()
        app.idle(3_000)
        app.expect("Camera: loaded video preview")
        assertEquals("video/mp2t", server.uploads.last().contentType)
        app.expect("SDK bluetooth_sdk_video_recorded")
    }

    @Test
    fun photosGoToThisPhoneAndToGlassesStorage() {
        app.tap("This phone")
        app.tap("high")
        app.tap("Take photo")
        app.settle()
        app.idle(2_000)
        app.expect("Camera: received phone upload photo_")
        app.expect("1280x960")

        app.controller.activePhotoRequestId = "photo_current"
        PhotoUploadHandler(app.controller)(PhotoUpload("photo_old", File.createTempFile("old", ".jpg"), 1))
        app.idle(100)
        app.expect("HTTP ignoring stale phone upload photo_old")

        app.tap("Glasses storage")
        app.tap("Take photo")
        app.settle()
        app.expect("Camera: saved on glasses")
        assertEquals(1, live.camera.stored.size)

        app.tap("Warm up camera")
        app.settle()
        app.expect("Camera: warm (ready)")
        app.tap("Apply photo defaults")
        app.settle()
        assertEquals("high", live.settings["photo_defaults"])
    }

    @Test
    fun laptopServerDownFailsTheWebhookTestAndTimesOutThePoll() {
        val port = ServerSocket(0).use { it.localPort }
        app.type("Media server upload URL", "http://127.0.0.1:$port/upload")
        app.tap("Test webhook")
        app.settle()
        app.expect("Camera: webhook test failed: This app could not GET http://127.0.0.1:$port/health")
        app.tap("Take photo")
        app.settle()
        app.idle(12_000)
        app.expect("LIVE waiting for local photo server")
        app.expect("Camera: timed out waiting for local server upload")
    }
}
