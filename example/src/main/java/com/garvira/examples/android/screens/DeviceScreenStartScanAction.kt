/*
 * Makes the controller's startScan callable as a plain no-argument function value.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.startScan]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenStartScanAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "startScan", "startScan()V", 0
), () -> Unit {

    /**
     * Forwards straight to the receiver given at construction, so each instance serves exactly one
     * controller.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).startScan()
    }
}
