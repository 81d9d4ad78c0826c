/*
 * Checks what AudioRouteWatcher does when the AudioManager mode changes to MODE_IN_CALL. After the
 * watcher is started, the change must raise its generation by exactly one. It must abort a
 * PcmStreamPlayer that has had no audio written, while one that already got 640 bytes keeps going
 * and reports those 640 bytes when closed.
 */
package com.garvira.bluetoothsdk.utils.audio

import android.content.Context
import android.media.AudioManager
import com.garvira.bluetoothsdk.GarviraBluetoothSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioRouteTest {
    @Test
    fun callStartBumpsGenerationAndAbortsOnlyStreamsWithoutAudio() {
        val app = RuntimeEnvironment.getApplication()
        GarviraBluetoothSdk(app).close()
        AudioRouteWatcher.ensureStarted()
        val before = AudioRouteWatcher.currentGeneration()
        val waiting = PcmStreamPlayer()
        val playing = PcmStreamPlayer().apply { writePcm(ByteArray(640)) }

        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertEquals(before + 1, AudioRouteWatcher.currentGeneration())
        assertTrue(waiting.aborted)
        assertFalse(playing.aborted)
        assertEquals(640L, playing.close())
        // Closing the surviving player must not bump the generation a second time.
        assertEquals(before + 1, AudioRouteWatcher.currentGeneration())
    }
}
