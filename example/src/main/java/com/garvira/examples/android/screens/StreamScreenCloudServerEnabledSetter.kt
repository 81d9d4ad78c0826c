/*
 * Wraps a controller as a Boolean callback that toggles the controller's stream cloud-server
 * setting.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.setStreamCloudServerEnabled]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StreamScreenCloudServerEnabledSetter(controller: Any?) : FunctionReferenceImpl(
    1, controller, GarviraExampleController::class.java, "setStreamCloudServerEnabled", "setStreamCloudServerEnabled(Z)V", 0
), (Boolean) -> Unit {

    /**
     * The "(Z)V" signature marks one Boolean argument and no result, matching this invoke, and the
     * receiver cast throws on a non-controller.
     */
    override fun invoke(enabled: Boolean) {
        (receiver as GarviraExampleController).setStreamCloudServerEnabled(enabled)
    }
}
