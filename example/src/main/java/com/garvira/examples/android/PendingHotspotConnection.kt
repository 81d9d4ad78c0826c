/*
 * Bundles a hotspot's SSID, password and base URL as one value.
 */
package com.garvira.examples.android

internal data class PendingHotspotConnection(
    val ssid: String,
    val password: String,
    val baseUrl: String,
)
