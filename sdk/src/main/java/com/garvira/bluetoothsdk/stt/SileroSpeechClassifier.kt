package com.garvira.bluetoothsdk.stt

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * The Silero VAD model (the SDK's `silero_vad.onnx` asset) through onnxruntime. Speech starts on
 * a frame at [START_THRESHOLD] and ends after [minSilenceMs] of frames under [END_THRESHOLD].
 */
class SileroSpeechClassifier(context: Context, private val minSilenceMs: Int) : SpeechFrameClassifier {
    companion object {
        const val MODEL_ASSET = "silero_vad.onnx"
        const val START_THRESHOLD = 0.5f
        const val END_THRESHOLD = 0.35f
        private const val STATE_SIZE = 2 * 1 * 128
    }

    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession =
        env.createSession(context.assets.open(MODEL_ASSET).use { it.readBytes() }, OrtSession.SessionOptions())
    private var state = FloatArray(STATE_SIZE)
    private var speaking = false
    private var silentMs = 0L

    override fun reset() {
        state = FloatArray(STATE_SIZE)
        speaking = false
        silentMs = 0L
    }

    override fun accept(frame: FloatArray): Boolean {
        val probability = probability(frame)
        if (probability >= START_THRESHOLD) {
            speaking = true
            silentMs = 0L
        } else if (speaking && probability < END_THRESHOLD) {
            silentMs += frame.size * 1000L / SpeechActivityEngine.SAMPLE_RATE
            if (silentMs >= minSilenceMs) {
                speaking = false
                silentMs = 0L
            }
        } else {
            silentMs = 0L
        }
        return speaking
    }

    private fun probability(frame: FloatArray): Float {
        val inputs = mapOf(
            "input" to OnnxTensor.createTensor(env, FloatBuffer.wrap(frame), longArrayOf(1, frame.size.toLong())),
            "state" to OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)),
            "sr" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(SpeechActivityEngine.SAMPLE_RATE.toLong())), longArrayOf()),
        )
        try {
            session.run(inputs).use { result ->
                @Suppress("UNCHECKED_CAST")
                val output = (result.get(0).value as Array<FloatArray>)[0][0]
                state = (result.get(1) as OnnxTensor).floatBuffer.let { buffer -> FloatArray(buffer.remaining()).also { buffer.get(it) } }
                return output
            }
        } finally {
            inputs.values.forEach { it.close() }
        }
    }

    override fun release() {
        session.close()
    }
}
