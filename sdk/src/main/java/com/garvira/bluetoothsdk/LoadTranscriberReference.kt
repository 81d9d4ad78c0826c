/*
 * Wraps a DeviceManager as a one-argument function that loads a SherpaOnnxTranscriber for a
 * recognizer selection, carrying the metadata that Kotlin function references expose: owner class,
 * name and JVM signature.
 */
package com.garvira.bluetoothsdk

import com.garvira.bluetoothsdk.stt.OnDeviceRecognizerHost
import com.garvira.bluetoothsdk.stt.SherpaOnnxTranscriber
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [DeviceManager.loadTranscriber]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LoadTranscriberReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        DeviceManager::class.java,
        "loadTranscriber",
        "loadTranscriber(Lcom/garvira/bluetoothsdk/stt/OnDeviceRecognizerHost\$Selection;)Lcom/garvira/bluetoothsdk/stt/SherpaOnnxTranscriber;",
        0,
    ),
    (OnDeviceRecognizerHost.Selection) -> SherpaOnnxTranscriber {
    /**
     * The stored receiver must be a DeviceManager; any other object makes this cast throw
     * ClassCastException.
     */
    override fun invoke(selection: OnDeviceRecognizerHost.Selection): SherpaOnnxTranscriber =
        (receiver as DeviceManager).loadTranscriber(selection)
}
