/*
 * Delegates straight to stopMicPlayback and adds no state change or event.
 */
package com.garvira.examples.android

internal fun GarviraExampleController.stopMicPlaybackOnFinish() {
    stopMicPlayback()
}
