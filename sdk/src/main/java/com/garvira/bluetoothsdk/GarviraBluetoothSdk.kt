package com.garvira.bluetoothsdk

import android.content.Context
import android.util.Log

/** The SDK's public entry. Creating it gives the SDK its Context and starts the update check. */
class GarviraBluetoothSdk(context: Context) {
    companion object {
        private const val TAG = "GarviraBluetoothSdk"
        const val SURFACE = "android"
    }

    private val updateCheck: BluetoothSdkUpdateCheck

    init {
        Bridge.init(context)
        updateCheck = BluetoothSdkUpdateCheck(context, SURFACE, BuildConfig.SDK_VERSION, onNotice = { banner, _ -> Log.w(TAG, banner) })
        updateCheck.start()
    }

    /** Stops the update banner's re-prints. */
    fun close() {
        updateCheck.stop()
    }
}
