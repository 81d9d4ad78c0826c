/*
 * Binds a controller's startOtaUpdate into a no-argument callback that a screen can pass around.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.startOtaUpdate]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenStartOtaUpdateAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "startOtaUpdate", "startOtaUpdate()V", 0
), () -> Unit {

    /**
     * Each invocation starts the update again, and nothing in this class stops a second call while
     * one is running.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).startOtaUpdate()
    }
}
