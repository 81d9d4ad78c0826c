package com.garvira.examples.android

/**
 * File-private; holds localWebrtcSetupMessage as a plain (String) -> String function value.
 */
internal val localWebrtcSetupMessageRef: (String) -> String = ::localWebrtcSetupMessage
