// Stand-in for the sherpa-onnx keyword spotter, whose native library is not served for the JVM.
// It holds only the members the SDK calls. It runs no model: it reports the keyword named on the
// first line of the keywords file whenever a 100 ms frame is loud enough to be speech.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
)

class KeywordSpotterConfig(
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val maxActivePaths: Int = 4,
    val keywordsFile: String = "",
    val numTrailingBlanks: Int = 1,
)

class KeywordSpotterResult(val keyword: String)

class OnlineStream {
    internal val samples = ArrayList<Float>()
    internal var sampleRate = 16_000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        samples.forEach { this.samples.add(it) }
    }

    fun release() {
        samples.clear()
    }
}

class KeywordSpotter(assetManager: AssetManager? = null, config: KeywordSpotterConfig) {
    /** "▁HEY ▁GAR VI RA @Hey_Garvira" names its keyword after the @, else the line is the keyword. */
    private val keyword: String = File(config.keywordsFile).readLines().first { it.isNotBlank() }
        .let { line -> line.substringAfter('@', line).replace('_', ' ').trim() }
    private val results = HashMap<OnlineStream, String>()

    fun createStream(keywords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.samples.size >= frameSize(stream)

    fun decode(stream: OnlineStream) {
        val frame = stream.samples.subList(0, frameSize(stream))
        val loudness = Math.sqrt(frame.sumOf { (it * it).toDouble() } / frame.size)
        frame.clear()
        results[stream] = if (loudness >= SPEECH_RMS) keyword else ""
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult(results[stream] ?: "")

    fun reset(stream: OnlineStream) {
        results.remove(stream)
    }

    fun release() {
        results.clear()
    }

    private fun frameSize(stream: OnlineStream) = stream.sampleRate / 10

    private companion object {
        const val SPEECH_RMS = 0.1
    }
}
