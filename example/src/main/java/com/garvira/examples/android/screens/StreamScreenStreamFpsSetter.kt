/*
 * Wraps a controller as an Int callback that sets the controller's stream frame rate.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.setStreamFps]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StreamScreenStreamFpsSetter(controller: Any?) : FunctionReferenceImpl(
    1, controller, GarviraExampleController::class.java, "setStreamFps", "setStreamFps(I)V", 0
), (Int) -> Unit {

    /**
     * The fps value is forwarded without checks, so zero or negative values reach the controller
     * as given.
     */
    override fun invoke(fps: Int) {
        (receiver as GarviraExampleController).setStreamFps(fps)
    }
}
