package com.garvira.bluetoothsdk.stt

import android.os.SystemClock
import com.garvira.bluetoothsdk.Bridge
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicLong

/**
 * Orchestrator for on-device speech activity: device audio -> VAD -> speech-activity
 * events.
 *
 * A single worker thread owns every control transition AND every piece of engine
 * work. Audio is queued (bounded) instead of being processed on the audio thread,
 * and [configure] blocks until its control task has run. Concurrent reconfigure
 * calls serialize through the queue instead of interleaving into a half-built
 * engine. Shutdown is queued too, so the classifier is only released after the
 * tasks queued ahead of it have been consumed.
 */
object SpeechActivityDetector {
    /** Bounded backlog of queued tasks. */
    private const val AUDIO_CAPACITY = 200

    /** Gate flipped off on the caller thread BEFORE the control task is queued, so
     *  audio after a reconfigure or disable is rejected immediately while
     *  enable/disable keep their queued ordering. Strictly a cheap early-out — engine
     *  readiness is decided by [classifier]/[engine] manipulated on the worker. */
    @Volatile
    private var active = false

    private sealed class Task {
        class Audio(val pcm: ByteArray, val generation: Long) : Task()
        class Control(val action: () -> Unit) : Task()
    }

    /** Bounded work queue shared by audio and control tasks; the predicate marks
     *  which tasks are audio. */
    private val queue = BoundedAudioQueue<Task>(AUDIO_CAPACITY) { it is Task.Audio }

    private var engine: SpeechActivityEngine? = null

    /** Live classifier, mirrored for test diagnostics. Manipulated on the worker. */
    @Volatile
    private var classifier: SpeechFrameClassifier? = null

    /** Bumped (on the caller thread) each time configure or shutdown runs. [accept]
     *  tags each chunk with the current value and the worker drops chunks whose
     *  tag no longer matches, so audio enqueued before a reconfigure is discarded.
     *  Engine events are likewise suppressed once their generation is superseded. */
    private val generation = AtomicLong(0)

    @Volatile
    private var workerThread: Thread? = null

    /** Test seams. */
    @Volatile internal var classifierFactory: (Int) -> SpeechFrameClassifier =
        { minSilenceMs -> SileroSpeechClassifier(Bridge.context, minSilenceMs) }
    @Volatile internal var emitter: (Boolean, Long) -> Unit =
        { speaking, silentForMs -> Bridge.sendSpeechActivity(speaking, silentForMs) }
    @Volatile internal var clock: () -> Long = { SystemClock.elapsedRealtime() }

    /** Enable/disable and/or retune. The engine work is queued, but this blocks
     *  until it has run so the caller's return means "config installed". */
    fun configure(enabled: Boolean, minSilenceMs: Int = SpeechActivityEngine.DEFAULT_MIN_SILENCE_MS) {
        // Validated before touching the gate or generation, so a rejected call leaves the running
        // configuration and its audio untouched.
        require(minSilenceMs > 0) { "minSilenceMs must be positive" }
        active = false           // pending/in-flight chunks drop until applied
        // Captured so enable can tell whether a later configure or shutdown has superseded this
        // one before reopening the gate.
        val gen = generation.incrementAndGet()
        val done = CompletableFuture<Unit>()
        submit {
            try {
                if (enabled) enable(minSilenceMs, gen) else disable()
                done.complete(Unit)
            } catch (e: Throwable) {
                done.completeExceptionally(e)
            }
        }
        // Must not be called from the worker thread, for example from inside emitter, or this wait
        // never completes.
        try {
            done.get()
        } catch (e: ExecutionException) {
            // Unwraps so the caller sees the worker's own exception, such as the
            // IllegalStateException from enable.
            throw e.cause ?: e
        }
    }

    /** Non-blocking. The classifier is released from the worker, after the tasks
     *  queued ahead of it. */
    fun shutdown() {
        active = false
        generation.incrementAndGet()
        submit { disable() }
    }

    /** Hot path: cheap checks on the caller, then park a copy for the worker. */
    fun accept(pcm: ByteArray) {
        if (!active || pcm.isEmpty()) return
        queue.offer(Task.Audio(pcm.copyOf(), generation.get()))
    }

    /** Build or retune the engine. Only ever called from the worker. */
    private fun enable(minSilenceMs: Int, gen: Long) {
        val existing = classifier
        // The loaded classifier is reused only when minSilenceMs is unchanged.
        if (existing != null && engine?.minSilenceMs == minSilenceMs) {
            existing.reset()     // keep the loaded classifier; drop stale segment state
        } else {
            disable()            // a different minSilenceMs means loading a new classifier
            classifier = try {
                classifierFactory(minSilenceMs)
            } catch (e: LinkageError) {
                throw IllegalStateException("On-device speech detection is not available in this build", e)
            }
        }
        // A fresh engine is built even on reuse, so speaking and fill state never carry over a
        // reconfigure.
        engine = SpeechActivityEngine(
            classifier = classifier!!,
            minSilenceMs = minSilenceMs,
            emit = { speaking, silentForMs ->
                // Suppress events announced after our generation was superseded
                // (the queued disable owns the state transition).
                if (gen == generation.get()) emitter(speaking, silentForMs)
            },
            startedAtMs = clock(),
        )
        // If another configure or shutdown bumped the generation meanwhile, the gate stays closed
        // for its queued task to decide.
        if (gen == generation.get()) active = true
        Bridge.log("SPEECH_ACTIVITY: enabled (minSilenceMs=${minSilenceMs})")
    }

    /** Drop the engine and release the model. Only ever called from the worker. */
    private fun disable() {
        // Cleared first so the worker stops feeding the engine even when no classifier is loaded.
        engine = null
        val c = classifier ?: return
        classifier = null
        // A failed release is only logged, so the classifier is still dropped and configure still
        // completes.
        try {
            c.release()
        } catch (e: Exception) {
            Bridge.log("SPEECH_ACTIVITY: release failed: ${e.message}")
        }
        Bridge.log("SPEECH_ACTIVITY: model released")
    }

    /**
     * Enqueued before the worker exists is fine; the queue holds the task until the loop starts.
     */
    private fun submit(task: () -> Unit) {
        queue.offer(Task.Control(task))
        ensureWorker()
    }

    private fun ensureWorker() {
        // Double-checked start: the volatile read skips the lock once the thread exists.
        if (workerThread != null) return
        synchronized(this) {
            if (workerThread == null) {
                Thread({ runLoop() }, "SpeechActivityDetector").apply {
                    // The loop never exits, so a daemon thread keeps it from holding the process
                    // open.
                    isDaemon = true
                    start()
                    workerThread = this
                }
            }
        }
    }

    private fun runLoop() {
        while (true) {
            // Wake early for the end-of-speech check so silence is reported on time.
            val wait = engine?.nextWakeDelayMs(clock()) ?: 60_000L
            val task = queue.poll(wait)
            try {
                when (task) {
                    is Task.Audio -> if (active && task.generation == generation.get()) {
                        engine?.onAudio(task.pcm, clock())
                    }
                    is Task.Control -> task.action()
                    null -> {}
                }
                // Runs after every task and every timeout, so synthetic silence is fed even when
                // no audio arrives.
                if (active) engine?.onIdle(clock())
            } catch (e: Throwable) {
                // Keep the worker alive; a failed task is only logged.
                Bridge.log("SPEECH_ACTIVITY: ${e.message}")
            }
        }
    }

    /** Test seam: whether the model is currently loaded. GATE-ORDERING ONLY — this
     *  lags the queue; production gates on `active`. Pair with observing emit. */
    internal fun isModelLoadedForTest(): Boolean = classifier != null
}
