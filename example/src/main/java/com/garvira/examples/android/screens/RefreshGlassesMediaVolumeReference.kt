/*
 * Exposes the controller's refreshGlassesMediaVolume as a bound () -> Unit that carries its method
 * name and JVM descriptor.
 */
package com.garvira.examples.android.screens

import com.garvira.examples.android.GarviraExampleController
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RefreshGlassesMediaVolumeReference(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, GarviraExampleController::class.java, "refreshGlassesMediaVolume", "refreshGlassesMediaVolume()V", 0
), () -> Unit {
    /**
     * No arguments reach the controller; everything the call does happens inside
     * refreshGlassesMediaVolume.
     */
    override fun invoke() {
        (receiver as GarviraExampleController).refreshGlassesMediaVolume()
    }
}
