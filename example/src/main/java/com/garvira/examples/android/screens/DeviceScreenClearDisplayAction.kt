/*
 * Gives a screen a no-argument callback that clears the display through the bound controller.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.clearDisplay]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenClearDisplayAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "clearDisplay", "clearDisplay()V", 0
), () -> Unit {

    /**
     * Each call recasts the receiver, so one instance always acts on the controller captured at
     * construction.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).clearDisplay()
    }
}
