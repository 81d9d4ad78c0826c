package com.garvira.bluetoothsdk.stt

/**
 * Frame in, per-frame speech flag out. Implementations own their cross-frame
 * state; [reset] drops it between utterances and [release] frees the model.
 * The engine never calls [release] — lifecycle belongs to the orchestrator.
 */
interface SpeechFrameClassifier {
    /**
     * Defaults to a no-op so stateless implementations need not override it.
     */
    fun reset() {}

    /** True while speech is in progress. */
    fun accept(frame: FloatArray): Boolean

    /**
     * Exceptions thrown here are logged by the detector, not rethrown.
     */
    fun release()
}
