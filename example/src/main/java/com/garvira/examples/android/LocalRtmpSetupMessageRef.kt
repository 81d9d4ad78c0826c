package com.garvira.examples.android

/**
 * Holds localRtmpSetupMessage as a plain (String) -> String function value.
 */
internal val localRtmpSetupMessageRef: (String) -> String = ::localRtmpSetupMessage
