/*
 * Groups optional stream protocol, stream URL and webhook URL values.
 */
package com.garvira.examples.android

internal data class PersistedCloudUrls(
    val streamProtocol: String?,
    val streamUrl: String?,
    val webhookUrl: String?,
)
