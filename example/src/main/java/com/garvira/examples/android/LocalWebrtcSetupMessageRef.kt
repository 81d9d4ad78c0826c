package com.garvira.examples.android

/**
 * File-private; holds localWebrtcSetupMessage as a plain (String) -> String function value.
 */
private val localWebrtcSetupMessageRef: (String) -> String = ::localWebrtcSetupMessage
