package com.garvira.examples.android

/**
 * File-private; holds localSrtSetupMessage as a plain (String) -> String function value.
 */
internal val localSrtSetupMessageRef: (String) -> String = ::localSrtSetupMessage
