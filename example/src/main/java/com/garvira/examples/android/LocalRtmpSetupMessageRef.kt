package com.garvira.examples.android

/**
 * File-private; holds localRtmpSetupMessage as a plain (String) -> String function value.
 */
internal val localRtmpSetupMessageRef: (String) -> String = ::localRtmpSetupMessage
