/*
 * Turns a controller into a no-argument callback that asks the controller to check for an OTA
 * update.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.checkForOtaUpdate]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenCheckForOtaUpdateAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "checkForOtaUpdate", "checkForOtaUpdate()V", 0
), () -> Unit {

    /**
     * Arity 0 in the constructor matches this parameterless invoke, and the receiver cast throws
     * if the bound object is not a controller.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).checkForOtaUpdate()
    }
}
