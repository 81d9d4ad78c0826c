package com.garvira.bluetoothsdk.stt

/**
 * Turns a stream of live-mic PCM chunks into speech-activity events.
 *
 *  - audio is cut into [FRAME_SAMPLES]-sample frames and fed to the classifier,
 *    which decides per frame whether speech is in progress;
 *  - a change to speaking emits `(true, 0)`, a change back emits
 *    `(false, minSilenceMs)`.
 *
 * While speaking and no audio has arrived for [gapMs], [onIdle] feeds one silent
 * frame per elapsed [FRAME_MS] so the classifier can still report the end of
 * speech. [nowMs] is a monotonic clock in the caller's domain.
 *
 * Not thread-safe — the owner serializes calls to [onAudio], [onIdle] and
 * [nextWakeDelayMs].
 */
class SpeechActivityEngine(
    private val classifier: SpeechFrameClassifier,
    val minSilenceMs: Int,
    private val emit: (speaking: Boolean, silentForMs: Long) -> Unit,
    startedAtMs: Long,
    private val gapMs: Long = GAP_MS,
) {
    /**
     * FRAME_MS follows from the others: 512 / 16000 = 0.032 s.
     */
    companion object {
        // 512 samples at 16 kHz = one 32 ms frame.
        const val FRAME_SAMPLES = 512
        const val SAMPLE_RATE = 16_000
        const val FRAME_MS = 32L
        const val DEFAULT_MIN_SILENCE_MS = 300
        // Past this without audio, silent frames are synthesized.
        const val GAP_MS = 100L
    }

    private val assembler = PcmFrameAssembler(FRAME_SAMPLES)
    /**
     * Both cursors start at construction time, so the first gap is measured from then.
     */
    private var lastAudioAtMs = startedAtMs
    private var filledUntilMs = startedAtMs    // synthetic-silence cursor while speaking
    private var filling = false                // synthetic fill active for the current gap
    var speaking = false
        private set
    var framesClassified = 0L                  // diagnostics: total frames classified
        private set

    /** A live-mic chunk arrived: real audio from here on, no synthetic fill. */
    fun onAudio(pcm: ByteArray, nowMs: Long) {
        filling = false
        lastAudioAtMs = nowMs
        filledUntilMs = nowMs   // a later fill measures the gap from here
        assembler.push(pcm, ::classify)
    }

    /**
     * Periodic check: once the feed has been quiet for [gapMs] and speech is in
     * progress, synthesize the silent frames due and classify them so the model
     * can report the end of the segment.
     */
    fun onIdle(nowMs: Long) {
        // Example with gapMs 100 and last audio at 1000: nothing happens until nowMs reaches 1100.
        if (nowMs - lastAudioAtMs < gapMs) return
        if (!filling) {
            filling = true                 // first synthetic frame borders the last real audio
            filledUntilMs = lastAudioAtMs
        }
        // At nowMs 1100 this feeds frames ending at 1032, 1064 and 1096, leaving filledUntilMs at
        // 1096; it stops early once the classifier reports silence.
        while (filledUntilMs + FRAME_MS <= nowMs && speaking) {
            assembler.pushSilence(FRAME_SAMPLES, ::classify)
            filledUntilMs += FRAME_MS
        }
        // Not speaking: nothing is fed to the model.
    }

    /**
     * Milliseconds until [onIdle] should next run, or null when not speaking
     * (no synthetic frames are due then).
     */
    fun nextWakeDelayMs(nowMs: Long): Long? = when {
        // Null makes the detector fall back to its long idle wait.
        !speaking -> null
        // Floor of 1 ms turns an overdue check into an immediate short poll rather than a zero or
        // negative wait.
        !filling -> (lastAudioAtMs + gapMs - nowMs).coerceAtLeast(1)
        else -> (filledUntilMs + FRAME_MS - nowMs).coerceAtLeast(1)
    }

    private fun classify(frame: FloatArray) {
        framesClassified++
        val nowSpeaking = classifier.accept(frame)
        // Only transitions emit; repeated identical flags are silent.
        if (nowSpeaking == speaking) return
        speaking = nowSpeaking
        // Onset has lasted 0 ms; release reports minSilenceMs of trailing silence.
        emit(nowSpeaking, if (nowSpeaking) 0L else minSilenceMs.toLong())
    }
}
