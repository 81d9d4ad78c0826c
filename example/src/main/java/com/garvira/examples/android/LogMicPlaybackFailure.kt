/*
 * Logs the failure codes as a TX event, then stops mic playback.
 */
package com.garvira.examples.android

internal fun GarviraExampleController.logMicPlaybackFailure(what: Int, extra: Int) {
    addEvent("TX", "mic playback failed: $what/$extra")
    stopMicPlayback()
}
