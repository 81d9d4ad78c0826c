/*
 * Turns a controller's stream URL setter into a one-argument String callback.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.setStreamUrl]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StreamScreenStreamUrlSetter(controller: Any?) : FunctionReferenceImpl(
    1, controller, GarviraExampleController::class.java, "setStreamUrl", "setStreamUrl(Ljava/lang/String;)V", 0
), (String) -> Unit {

    /**
     * Passes the URL unchanged to the controller bound at construction, with no trimming or
     * validation here.
     */
    override fun invoke(url: String) {
        (receiver as GarviraExampleController).setStreamUrl(url)
    }
}
