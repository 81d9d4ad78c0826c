package com.garvira.examples.android

/**
 * Holds localWebrtcSetupMessage as a plain (String) -> String function value.
 */
internal val localWebrtcSetupMessageRef: (String) -> String = ::localWebrtcSetupMessage
