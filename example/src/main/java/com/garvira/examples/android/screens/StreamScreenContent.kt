/*
 * Stores the stream screen's flags, state, controller, focus and keyboard handles, preview target
 * and URL, then runs streamScreenContent with them whenever it is invoked with a Composer and
 * flags. The values are fixed at construction, so a changed argument needs a new instance.
 */
package com.garvira.examples.android.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.garvira.examples.android.GarviraExampleController
import com.garvira.examples.android.GarviraExampleState

/**
 * Captures fifteen stream-screen arguments for streamScreenContent; the nine Boolean flags share
 * one type, so a swapped pair still compiles.
 */
internal class StreamScreenContent(
    val connected: Boolean,
    val busy: Boolean,
    val streaming: Boolean,
    val state: GarviraExampleState,
    val keyboardController: SoftwareKeyboardController?,
    val controller: GarviraExampleController,
    val cloudServer: Boolean,
    val directPhone: Boolean,
    val localPreviewReady: Boolean,
    val previewTarget: StreamPreviewTarget,
    val url: String,
    val focusRequester: FocusRequester,
    val receiverRunning: Boolean,
    val previewReady: Boolean,
    val configurationChanging: Boolean,
) : (Composer, Int) -> Any? {

    /**
     * keyboardController may be null and is passed on as it is, and changed goes through without
     * being combined with anything stored.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        // The fifteen stored values come first, then composer and changed, matching the target's
        // parameters position by position.
        return streamScreenContent(
            connected, busy, streaming, state, keyboardController, controller, cloudServer, directPhone, localPreviewReady,
            previewTarget, url, focusRequester, receiverRunning, previewReady, configurationChanging, composer, changed
        )
    }
}
