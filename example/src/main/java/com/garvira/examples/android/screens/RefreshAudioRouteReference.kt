/*
 * Turns the controller's refreshAudioRoute into a bound zero-argument function for use as a screen
 * callback.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshAudioRouteReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, GarviraExampleController::class.java, "refreshAudioRoute", "refreshAudioRoute()V", 0
), () -> Unit {
    /**
     * Each call casts the stored receiver and delegates; a receiver that is not a controller fails
     * only here.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).refreshAudioRoute()
    }
}
