/*
 * Holds the application Context and the message listeners for the whole process. init must run
 * before getContext or context is read. sendTypedMessage calls each listener in turn on the
 * caller's thread, and the copy-on-write list lets listeners be added or removed while a send is
 * iterating.
 */
package com.garvira.bluetoothsdk

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's channel to its host app: typed messages go to the listeners that
 * [GarviraBluetoothSdk] registers, log lines go to logcat.
 */
object Bridge {
    private const val TAG = "GarviraBluetoothSdk"

    fun interface Listener {
        fun onMessage(type: String, body: Map<String, Any?>)
    }

    /**
     * Volatile so a Context stored on one thread is seen by others.
     */
    @Volatile private var appContext: Context? = null
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** Throws [IllegalStateException] until the SDK has been given a Context. */
    fun getContext(): Context =
        appContext ?: throw IllegalStateException("The Garvira Bluetooth SDK has not been given a Context")

    /**
     * Renamed for the JVM because its default getter name would clash with getContext().
     */
    val context: Context
        @JvmName("requireContext") get() = getContext()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun sendTypedMessage(type: String, body: Map<String, Any?>) {
        // An exception from one listener propagates to the sender and skips the listeners after
        // it.
        listeners.forEach { it.onMessage(type, body) }
    }

    fun sendDiscoveredDevice(modelName: String, deviceName: String) =
        sendTypedMessage("discovered_device", mapOf("model_name" to modelName, "device_name" to deviceName))

    fun sendSpeechActivity(speaking: Boolean, silentForMs: Long) =
        sendTypedMessage("speech_activity", mapOf("speaking" to speaking, "silent_for_ms" to silentForMs))

    fun sendWakeWord(kind: String, phrase: String, message: String?) =
        sendTypedMessage("wake_word", mapOf("kind" to kind, "phrase" to phrase, "message" to message))
}
