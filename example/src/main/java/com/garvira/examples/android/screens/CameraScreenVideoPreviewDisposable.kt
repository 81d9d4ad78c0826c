/*
 * Ties an ExoPlayer's lifetime to a Compose disposable effect and releases the player when the
 * effect is disposed.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class CameraScreenVideoPreviewDisposable(internal val player: ExoPlayer) : DisposableEffectResult {

    override fun dispose() {
        player.release()
    }
}
