/*
 * Reports a preview that never became ready, but ignores stream ids that are no longer the active
 * one.
 */
package com.garvira.examples.android

internal fun GarviraExampleController.reportPreviewNotReady(streamId: String, protocol: String) {
  if (activeStreamId == streamId) {
    state = state.copy(streamStatus = "Stream requested; preview is still starting")
    addEvent("TX", "${protocol.uppercase()} preview did not become ready")
  }
}
