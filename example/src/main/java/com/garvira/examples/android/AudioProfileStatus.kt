/*
 * Holds a label and a connected flag as one immutable value with value equality.
 */
package com.garvira.examples.android

internal data class AudioProfileStatus(
    val label: String,
    val connected: Boolean,
)
