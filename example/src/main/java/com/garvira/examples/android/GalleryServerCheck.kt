/*
 * Bundles a reachable flag with non-null status, event tag and event text strings.
 */
package com.garvira.examples.android

internal data class GalleryServerCheck(
    val reachable: Boolean,
    val status: String,
    val eventTag: String,
    val eventText: String,
)
