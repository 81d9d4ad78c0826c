/*
 * Groups app and firmware version strings, each null when not supplied.
 */
package com.garvira.examples.android

data class GarviraLiveVersions(
    val appVersion: String? = null,
    val besFirmwareVersion: String? = null,
    val mtkFirmwareVersion: String? = null,
)
