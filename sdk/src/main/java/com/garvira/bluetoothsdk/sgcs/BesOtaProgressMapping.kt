/*
 * Carries a status label, an integer progress value and an optional error message.
 */
package com.garvira.bluetoothsdk.sgcs

data class BesOtaProgressMapping(
    val status: String,
    val progress: Int,
    val errorMessage: String? = null
)
