package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garvira.examples.android.PhotoPreviewDetails

/**
 * Holds one photo preview's arguments and replays them to cameraScreenLambda65.
 */
internal class CameraScreenExternalSyntheticLambda65(
    val details: PhotoPreviewDetails,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val action: () -> Unit,
    val modifier: Modifier,
    val firstValue: Int,
    val secondValue: Int,
) : (Composer, Int) -> Any? {

    /**
     * Positional call: both flag pairs share a type, so a swap still compiles.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return cameraScreenLambda65(details, firstFlag, secondFlag, action, modifier, firstValue, secondValue, composer, changed)
    }
}
