/*
 * Distinguishes HLS stream previews from web ones, and StreamPreviewTarget pairs one kind with a
 * URL.
 */
package com.garvira.examples.android.screens

internal enum class StreamPreviewKind {
    Hls,
    Web,
}
