/*
 * Packages the controller's pair call as a no-argument callback for a screen.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.pair]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenPairAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "pair", "pair()V", 0
), () -> Unit {

    /**
     * If the bound receiver is not a controller, the call fails with a cast exception.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).pair()
    }
}
