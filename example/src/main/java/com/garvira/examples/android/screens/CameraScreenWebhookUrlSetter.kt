/*
 * Wraps a controller as a one-argument String callback whose calls go to the controller's webhook
 * setter.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [GarviraExampleController.setWebhookUrl]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CameraScreenWebhookUrlSetter(controller: Any?) : FunctionReferenceImpl(
    1, controller, GarviraExampleController::class.java, "setWebhookUrl", "setWebhookUrl(Ljava/lang/String;)V", 0
), (String) -> Unit {

    /**
     * Casts the bound receiver on every call, so a receiver of another type throws here rather
     * than at construction.
     */
    override fun invoke(url: String) {
        (receiver as GarviraExampleController).setWebhookUrl(url)
    }
}
