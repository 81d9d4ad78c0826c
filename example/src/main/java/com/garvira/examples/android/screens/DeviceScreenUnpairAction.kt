/*
 * Presents the controller's unpair call as a no-argument function bound to that controller.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.unpair]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeviceScreenUnpairAction(controller: Any?) : FunctionReferenceImpl(
    0, controller, GarviraExampleController::class.java, "unpair", "unpair()V", 0
), () -> Unit {

    /**
     * The stored receiver is cast on each call, so a null receiver fails here rather than when the
     * action is built.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).unpair()
    }
}
