package com.garvira.bluetoothsdk.utils

import android.util.Log

object NativeLog {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
    }
}
