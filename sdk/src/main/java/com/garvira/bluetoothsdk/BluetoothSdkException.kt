package com.garvira.bluetoothsdk

/** A failed SDK request; [code] is machine-readable, such as "request_timeout". */
class BluetoothSdkException(
    val code: String,
    message: String,
) : Exception(message)
