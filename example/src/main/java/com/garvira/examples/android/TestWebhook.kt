/*
 * Checks a webhook URL and reports success or failure both as a status message and as a LIVE
 * event.
 */
package com.garvira.examples.android

internal suspend fun GarviraExampleController.testWebhook(uploadUrl: String) {
  try {
    val reachability = checkWebhookReachable(uploadUrl)
    state = state.copy(message = "Camera: webhook reachable (${reachability.host})")
    addEvent("LIVE", "webhook reachable ${reachability.healthUrl}")
  } catch (exception: Exception) {
    val detail = webhookReachabilityErrorMessage(exception)
    state = state.copy(message = "Camera: webhook test failed: $detail")
    addEvent("LIVE", "webhook test failed: $detail")
  }
}
