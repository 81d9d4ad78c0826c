package com.garvira.examples.android

/**
 * Runs one stream setup/config action and always clears the in-progress flag when complete.
 */
internal suspend fun GarviraExampleController.runStreamConfigurationChange(action: suspend () -> Unit) {
  try {
    action()
  } finally {
    // Cleared even when action throws, so the flag cannot stay set.
    streamConfigurationChangeInProgress = false
  }
}
