/*
 * Feeds raw PCM bytes to SpeechActivityDetector and WakeWordDetector and checks the events they
 * publish. Each test first builds and closes a GarviraBluetoothSdk on the Robolectric application,
 * then registers a Bridge listener that keeps only speech_activity and wake_word bodies. The queue
 * is polled in order with timeouts, so the assertions check both the content and the order of
 * events. Refused configurations are expected to throw and to publish nothing.
 */
package com.garvira.bluetoothsdk.stt

import com.garvira.bluetoothsdk.Bridge
import com.garvira.bluetoothsdk.GarviraBluetoothSdk
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpeechActivityTest {
    /**
     * A blocking queue lets the test thread wait, up to a limit, for each event instead of
     * checking once and missing a late one.
     */
    private val events = LinkedBlockingQueue<Map<String, Any?>>()

    private fun start() {
        GarviraBluetoothSdk(RuntimeEnvironment.getApplication()).close()
        Bridge.addListener { type, body -> if (type == "speech_activity" || type == "wake_word") events += body }
    }

    @Test
    fun spokenClipGivesSpeakingThenSilenceOnTheSileroModel() {
        start()
        SpeechActivityDetector.configure(true, minSilenceMs = 300)
        val speech = javaClass.getResourceAsStream("/speech.pcm")!!.readBytes()
        (speech.toList().chunked(1024) + List(40) { List(1024) { 0.toByte() } }).forEach {
            SpeechActivityDetector.accept(it.toByteArray())
        }
        // The first event must report speaking with silent_for_ms 0, and the next must report not
        // speaking with silent_for_ms equal to the 300 ms minimum set above.
        assertEquals(mapOf("speaking" to true, "silent_for_ms" to 0L), events.poll(20, TimeUnit.SECONDS))
        assertEquals(mapOf("speaking" to false, "silent_for_ms" to 300L), events.poll(20, TimeUnit.SECONDS))
        SpeechActivityDetector.configure(false)
        assertThrows(IllegalArgumentException::class.java) { SpeechActivityDetector.configure(true, minSilenceMs = 0) }
    }

    @Test
    fun wakeWordReadyThenDetectedAndIncompleteModelRefused() {
        start()
        val dir = File.createTempFile("kws", "").apply { delete(); mkdirs() }
        // Every listed model file exists with placeholder text, so configure gets past its
        // completeness check on this directory.
        WakeWordDetector.MODEL_FILES.forEach { File(dir, it).writeText("x\n") }
        // The keyword line ends in @Hey_Garvira, and the ready event below expects the phrase with
        // the underscore shown as a space and no message.
        File(dir, "keywords.txt").writeText("▁HEY ▁GAR VI RA @Hey_Garvira\n")
        WakeWordDetector.configure(true, dir.path)
        assertEquals(mapOf("kind" to "ready", "phrase" to "Hey Garvira", "message" to null), events.poll(5, TimeUnit.SECONDS))
        WakeWordDetector.accept(ByteArray(3200))
        // A silent 3200-byte buffer comes first, then one whose odd bytes are all 0x30 and even
        // bytes zero; a detected event is expected only after that.
        WakeWordDetector.accept(ByteArray(3200) { if (it % 2 == 1) 0x30 else 0 })
        assertEquals("detected", events.poll(5, TimeUnit.SECONDS)!!["kind"])
        WakeWordDetector.shutdown()

        // Deleting one file and emptying another checks that an empty file also counts as missing,
        // and that the message lists both names in that order.
        File(dir, "decoder.onnx").delete()
        File(dir, "tokens.txt").writeText("")
        val error = assertThrows(IllegalStateException::class.java) { WakeWordDetector.configure(true, dir.path) }
        assertEquals("Wake-word model is incomplete; missing decoder.onnx, tokens.txt", error.message)
        // A refused configure must publish no event at all, not even an error.
        assertTrue(events.isEmpty())
    }
}
