/*
 * Runs wake-word spotting on PCM16 audio using a sherpa-onnx keyword spotter, with all model work
 * done on one lazily started daemon worker thread that drains a shared task queue. configure and
 * shutdown queue control tasks, and accept queues copied audio frames. The worker converts each
 * frame to floats, decodes it and reports ready, detected and error events through Bridge. A
 * generation counter is bumped on every configure and shutdown, so queued audio and pending events
 * from an older configuration are ignored. The active flag is volatile and gates audio intake, and
 * configure blocks until the worker has run its control task.
 */
package com.garvira.bluetoothsdk.stt

import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.garvira.bluetoothsdk.Bridge
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicLong

/**
 * Phone-side wake-word detection that runs on its own worker thread.
 */
object WakeWordDetector {

    /** Trigger phrase reported with every wake-word event. */
    const val PHRASE = "Hey Garvira"

    /** Files expected in the model directory. */
    val MODEL_FILES =
        listOf(
            "encoder.int8.onnx",
            "decoder.onnx",
            "joiner.int8.onnx",
            "tokens.txt",
            "keywords.txt",
        )

    /**
     * Every waveform is passed to the stream at 16 kHz, so incoming PCM is treated as 16 kHz.
     */
    private const val SAMPLE_RATE = 16_000
    private const val AUDIO_CAPACITY = 100
    /**
     * Two hits at 1000 ms and 1200 ms emit one event, while a later hit at 1250 ms emits again.
     */
    private const val DETECTION_COOLDOWN_MS = 250L

    /**
     * It is read by accept on caller threads and written on both caller and worker threads.
     */
    @Volatile private var active = false
    private val generation = AtomicLong(0)
    /**
     * It is only read or written on the worker thread, inside control and audio tasks.
     */
    private var engine: Engine? = null

    /**
     * Enable or disable detection synchronously. The model load is performed
     * on the detector worker and any failure is returned to the caller.
     */
    fun configure(enabled: Boolean, modelDir: String?) {
        // Enabling needs a non-blank directory, while disabling accepts null.
        require(!enabled || !modelDir.isNullOrBlank()) { "modelDir is required to enable wake-word detection" }
        // Intake stops before the control task is queued, so frames that arrive during a reload
        // are not queued.
        active = false
        // A later configure or shutdown makes this token stale, and enable then neither sets
        // active nor emits ready.
        val token = generation.incrementAndGet()
        val result = CompletableFuture<Unit>()
        submit {
            try {
                if (enabled) {
                    enable(modelDir!!, token)
                } else {
                    disable()
                }
                result.complete(Unit)
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        }
        try {
            // The caller waits for the worker to run the task, and audio queued earlier runs
            // first.
            result.get()
        } catch (error: ExecutionException) {
            // The original exception is unwrapped, so the caller sees for example the
            // IllegalStateException thrown by enable.
            throw error.cause ?: error
        }
    }

    /**
     * Stops detection and releases the model on the worker thread.
     */
    fun shutdown() {
        // Unlike configure, this does not wait for the worker to release the model.
        active = false
        generation.incrementAndGet()
        submit { disable() }
    }

    private fun enable(modelDir: String, token: Long) {
        // Zero makes the first hit after enabling always pass the cooldown.
        lastDetection = 0L
        val loaded = engine
        // With the same directory the loaded model is kept and only its stream state is reset; a
        // different directory releases the old model before loading.
        if (loaded != null && loaded.modelDir == modelDir) {
            loaded.spotter.reset(loaded.stream)
        } else {
            disable()
            try {
                engine = load(modelDir)
            } catch (error: Throwable) {
                val reason =
                    if (error is LinkageError) {
                        "On-device wake-word detection is not available in this build"
                    } else {
                        error.message ?: "Could not load the wake-word model"
                    }
                throw IllegalStateException(reason, error)
            }
        }
        // A newer configure or shutdown arrived during the load, so the engine stays loaded but
        // detection stays off and no ready event is sent.
        if (token != generation.get()) return
        active = true
        emit(kind = "ready", token)
    }

    private fun disable() {
        // It does nothing when no model is loaded, so callers need not check first.
        val oldEngine = engine ?: return
        // Clear the reference before releasing native resources.
        engine = null
        // A release failure is only logged, so a reload still goes on to load the new model.
        try {
            oldEngine.release()
        } catch (error: Exception) {
            Bridge.log("WAKE_WORD: release failed: ${error.message}")
        }
        Bridge.log("WAKE_WORD: model released")
    }

    private fun load(modelDir: String): Engine {
        val directory = File(modelDir)
        // Only a regular non-empty file counts as present, so for example a zero-byte tokens.txt
        // is reported as missing.
        val absent = MODEL_FILES.filterNot { File(directory, it).run { isFile && length() > 0L } }
        check(absent.isEmpty()) { "Wake-word model is incomplete; missing ${absent.joinToString()}" }

        val spotter =
            KeywordSpotter(
                null,
                KeywordSpotterConfig(
                    modelConfig =
                        OnlineModelConfig(
                            transducer =
                                OnlineTransducerModelConfig(
                                    encoder = directory.path("encoder.int8.onnx"),
                                    decoder = directory.path("decoder.onnx"),
                                    joiner = directory.path("joiner.int8.onnx"),
                                ),
                            tokens = directory.path("tokens.txt"),
                            numThreads = 1,
                        ),
                    maxActivePaths = 8,
                    keywordsFile = directory.path("keywords.txt"),
                    numTrailingBlanks = 1,
                ),
            )
        val stream =
            try {
                spotter.createStream("")
            } catch (error: Exception) {
                // The spotter is released before rethrowing, because no Engine will own it.
                spotter.release()
                throw error
            }
        Bridge.log("WAKE_WORD: model loaded from $modelDir")
        return Engine(modelDir, spotter, stream)
    }

    /**
     * Queues a copy of a PCM16 frame for detection on the worker thread.
     */
    fun accept(pcm: ByteArray) {
        // A frame is ignored when detection is inactive, when it is empty or when it has an odd
        // length; for example, a 321-byte frame is dropped whole.
        if (!active || pcm.isEmpty() || pcm.size % 2 != 0) return
        // Copying lets the caller reuse its buffer as soon as this returns.
        val copy = pcm.copyOf()
        val observedGeneration = generation.get()
        queue.offer(Task.Audio(copy, observedGeneration))
        ensureWorker()
    }

    private fun process(task: Task.Audio) {
        // This is checked again on the worker because configure or shutdown may have run after the
        // frame was queued.
        if (!active || task.generation != generation.get()) return
        val current = engine ?: return

        try {
            val samples = FloatArray(task.pcm.size / 2)
            for (index in samples.indices) {
                val offset = index * 2
                // PCM16 is signed little-endian.
                val signed16 = (task.pcm[offset].toInt() and 0xFF) or
                    (task.pcm[offset + 1].toInt() shl 8)
                // Bytes 0x00,0x80 give -32768, which becomes -1.0f, and bytes 0xFF,0x7F give
                // 32767, which becomes about 0.99997f.
                samples[index] = signed16.toShort() / 32_768.0f
            }

            current.stream.acceptWaveform(samples = samples, sampleRate = SAMPLE_RATE)
            // One frame can fill several decode steps, so decoding repeats until the spotter
            // reports it is not ready.
            while (current.spotter.isReady(current.stream)) {
                current.spotter.decode(current.stream)
                val result = current.spotter.getResult(current.stream)
                if (result.keyword.isEmpty()) continue

                // Reset after a keyword hit, then emit subject to the cooldown.
                current.spotter.reset(current.stream)
                val now = System.currentTimeMillis()
                // Active is checked again because a caller thread may clear it during decoding.
                if (active && task.generation == generation.get() && now - lastDetection >= DETECTION_COOLDOWN_MS) {
                    lastDetection = now
                    emit(kind = "detected", task.generation)
                }
            }
        } catch (error: Exception) {
            // Errors from a stale generation are dropped; otherwise detection stops until the next
            // configure, and the engine stays loaded.
            if (task.generation != generation.get()) return
            active = false
            emit(kind = "error", task.generation, error.message ?: "Wake-word detection failed")
        }
    }

    private fun emit(kind: String, token: Long, message: String? = null) {
        // This is the last check before Bridge, so no event reaches it for a superseded
        // configuration.
        if (token != generation.get()) return
        Bridge.sendWakeWord(kind, PHRASE, message)
    }

    private fun File.path(name: String): String = File(this, name).absolutePath

    /**
     * The directory is kept so that enable can tell whether the loaded model can be reused.
     */
    private class Engine(
        val modelDir: String,
        val spotter: KeywordSpotter,
        val stream: OnlineStream,
    ) {
        fun release() {
            // Release the stream before the spotter.
            stream.release()
            spotter.release()
        }
    }

    /**
     * Control and audio tasks share one queue, so they run in the order they were offered.
     */
    private sealed class Task {
        class Audio(val pcm: ByteArray, val generation: Long) : Task()

        class Control(val action: () -> Unit) : Task()
    }

    private val queue = BoundedAudioQueue<Task>(AUDIO_CAPACITY) { it is Task.Audio }
    @Volatile private var workerThread: Thread? = null
    private var lastDetection = 0L

    private fun submit(action: () -> Unit) {
        queue.offer(Task.Control(action))
        ensureWorker()
    }

    /**
     * The volatile read skips the lock once a thread exists, and the second check inside the lock
     * stops two threads being started.
     */
    private fun ensureWorker() {
        if (workerThread != null) return
        synchronized(this) {
            if (workerThread != null) return
            workerThread = Thread({ runLoop() }, "WakeWordDetector").apply {
                // Daemon thread so it does not keep the process alive.
                isDaemon = true
                start()
            }
        }
    }

    private fun runLoop() {
        while (true) {
            // A null result means the poll timed out, and the loop keeps waiting, so the thread
            // never exits.
            val task = queue.poll(timeoutMs = 60_000L) ?: continue
            when (task) {
                is Task.Control ->
                    try {
                        // configure's action puts its own errors into its future, so errors reach
                        // this handler only from other actions such as shutdown's disable.
                        task.action()
                    } catch (error: Throwable) {
                        Bridge.log("WAKE_WORD: control task failed: ${error.message}")
                    }
                is Task.Audio -> process(task)
            }
        }
    }
}
