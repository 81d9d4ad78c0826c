/*
 * Holds a required name and a nullable mime type, size and URL as one value.
 */
package com.garvira.examples.android

internal data class GalleryPhoto(
    val name: String,
    val mimeType: String?,
    val size: Int?,
    val url: String?,
)
