package com.garvira.bluetoothsdk

/**
 * Describes a failure by code and message, with optional cause and failure code.
 */
data class BluetoothError(
    val code: String,
    val message: String,
    val cause: Throwable? = null,
    val failureCode: String? = null
)
