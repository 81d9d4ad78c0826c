/*
 * Wraps a controller as a String callback that forwards each URL to the controller's webhook
 * setter.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.setWebhookUrl]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CameraScreenVideoWebhookUrlSetter(controller: Any?) : FunctionReferenceImpl(
    1, controller, GarviraExampleController::class.java, "setWebhookUrl", "setWebhookUrl(Ljava/lang/String;)V", 0
), (String) -> Unit {

    /**
     * The receiver is cast on every call, so a null controller or one of another type fails here,
     * not at construction.
     */
    override fun invoke(url: String) {
        (receiver as GarviraExampleController).setWebhookUrl(url)
    }
}
