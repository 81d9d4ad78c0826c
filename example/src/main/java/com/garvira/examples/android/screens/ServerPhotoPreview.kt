/*
 * Lets a stored set of preview arguments be run again with just a Composer and an Int.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garvira.examples.android.PhotoPreviewDetails

/**
 * Holds one photo preview's arguments and replays them to serverPhotoPreview.
 */
internal class ServerPhotoPreview(
    val details: PhotoPreviewDetails,
    val loaded: Boolean,
    val fromPhone: Boolean,
    val onOpen: () -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Any? {

    /**
     * changedFlags and defaultFlags are fixed at construction, while changed comes fresh from each
     * call, and all three are forwarded.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Returns whatever serverPhotoPreview returns, typed as Any?.
        return serverPhotoPreview(details, loaded, fromPhone, onOpen, modifier, changedFlags, defaultFlags, composer, changed)
    }
}
