package com.garvira.examples.android

/**
 * Holds localSrtSetupMessage as a plain (String) -> String function value.
 */
internal val localSrtSetupMessageRef: (String) -> String = ::localSrtSetupMessage
