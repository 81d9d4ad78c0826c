/*
 * Runs a suspending action and records either a "Requested" status or a failure status and TX
 * event, then removes the action's entry from activeActions and shows the newest remaining entry
 * as activeAction; the action's own error is reported, not rethrown.
 */
package com.garvira.examples.android

/**
 * Runs one app-driven action while updating controller UI, busy-action, and event state.
 */
internal suspend fun GarviraExampleController.runAction(action: suspend () -> Unit, label: String, actionId: Long) {
  var failure: Throwable? = null
  try {
    action()
    state = state.copy(status = "Requested: $label")
  } catch (error: Throwable) {
    failure = error
  }

  failure?.let {
    try {
      state = state.copy(status = "Failed: $label - ${it.message}")
      addEvent("TX", "$label failed: ${it.message}")
    } catch (cleanupError: Throwable) {
      // If reporting the failure itself throws, the entry is still removed before that error
      // propagates.
      activeActions.remove(actionId)
      state = state.copy(activeAction = activeActions.values.lastOrNull())
      throw cleanupError
    }
  }

  activeActions.remove(actionId)
  state = state.copy(activeAction = activeActions.values.lastOrNull())
}
