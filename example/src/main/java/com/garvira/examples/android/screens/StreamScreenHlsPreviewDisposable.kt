/*
 * Releases its ExoPlayer when the Compose disposable effect ends, after which the player cannot be
 * used.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class StreamScreenHlsPreviewDisposable(internal val player: ExoPlayer) : DisposableEffectResult {

    override fun dispose() {
        player.release()
    }
}
