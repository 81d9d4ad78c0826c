package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * If the receiver is not a GarviraExampleController, invoke throws ClassCastException, not when
 * this is built.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class OpenBluetoothSettingsReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, GarviraExampleController::class.java, "openBluetoothSettings", "openBluetoothSettings()V", 0
), () -> Unit {
    override fun invoke() {
        (receiver as GarviraExampleController).openBluetoothSettings()
    }
}
