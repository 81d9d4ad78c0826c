package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

/**
 * Holds camera-screen arguments and replays them to cameraScreenLambda30 by position.
 */
internal class CameraScreenExternalSyntheticLambda30(
    val firstFlag: Boolean,
    val controller: GarviraExampleController,
    val secondFlag: Boolean,
    val state: GarviraExampleState,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val mutableState: MutableState<*>,
) : (Composer, Int) -> Any? {

    /**
     * Arguments go in the exact order cameraScreenLambda30 declares them. changed carries
     * Compose's recomposition flags and passes through untouched.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return cameraScreenLambda30(firstFlag, controller, secondFlag, state, thirdFlag, fourthFlag, mutableState, composer, changed)
    }
}
