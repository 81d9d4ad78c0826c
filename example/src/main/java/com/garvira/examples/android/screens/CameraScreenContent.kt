package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

/**
 * Holds camera-screen arguments and replays them to cameraScreenContent by position.
 */
internal class CameraScreenContent(
    val connected: Boolean,
    val controller: GarviraExampleController,
    val busy: Boolean,
    val state: GarviraExampleState,
    val videoMode: Boolean,
    val recording: Boolean,
    val photoSize: MutableState<*>,
) : (Composer, Int) -> Any? {

    /**
     * Arguments go in the exact order cameraScreenContent declares them. changed carries
     * Compose's recomposition flags and passes through untouched.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return cameraScreenContent(connected, controller, busy, state, videoMode, recording, photoSize, composer, changed)
    }
}
