/*
 * Pairs a stream preview kind with the URL that the preview points at.
 */
package com.garvira.examples.android.screens

internal data class StreamPreviewTarget(
    val kind: StreamPreviewKind,
    val url: String,
)
