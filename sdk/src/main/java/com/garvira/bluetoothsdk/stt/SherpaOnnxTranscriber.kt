package com.garvira.bluetoothsdk.stt

import java.io.File

/**
 * One on-device recognizer model, loaded from its directory for one language. The text it
 * produces is cased as the model's tokens are ([SttTextFormatter.casingForModel]).
 */
class SherpaOnnxTranscriber private constructor(
    val modelPath: String,
    val language: String,
    val casing: SttTextFormatter.Casing,
) {
    companion object {
        const val TOKENS_FILE = "tokens.txt"

        /** A directory without a tokens file is refused. */
        fun load(selection: OnDeviceRecognizerHost.Selection): SherpaOnnxTranscriber {
            val dir = File(selection.path)
            require(File(dir, TOKENS_FILE).isFile) { "No speech model at ${selection.path}" }
            return SherpaOnnxTranscriber(selection.path, selection.language, SttTextFormatter.casingForModel(dir))
        }
    }

    @Volatile
    var released = false
        private set

    fun release() {
        released = true
    }
}
