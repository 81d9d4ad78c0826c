package com.garvira.bluetoothsdk

import com.garvira.bluetoothsdk.stt.OnDeviceRecognizerHost
import com.garvira.bluetoothsdk.stt.SherpaOnnxTranscriber
import java.util.concurrent.Executors

/** The singleton that owns the connected glasses and publishes their state through [Bridge]. */
class DeviceManager private constructor() {
    companion object {
        @Volatile private var instance: DeviceManager? = null

        @JvmStatic
        fun getInstance(): DeviceManager =
            instance ?: synchronized(this) { instance ?: DeviceManager().also { instance = it } }
    }

    /** The on-device speech model the host should load while transcription is wanted. */
    @Volatile var transcriberSelection: OnDeviceRecognizerHost.Selection? = null

    val transcriberHost = OnDeviceRecognizerHost(
        selection = { transcriberSelection },
        loadModel = LoadTranscriberReference(this),
        pathMatches = { transcriber, path -> transcriber.modelPath == path },
        release = SherpaOnnxTranscriber::release,
        loader = Executors.newSingleThreadExecutor { Thread(it, "GarviraTranscriberLoader").apply { isDaemon = true } },
        log = Bridge::log,
    )

    fun loadTranscriber(selection: OnDeviceRecognizerHost.Selection): SherpaOnnxTranscriber =
        SherpaOnnxTranscriber.load(selection)

    /** Publishes the DeviceStore snapshot. */
    fun sendCurrentState() {
        Bridge.sendTypedMessage("current_state", DeviceStore.snapshot())
    }
}
