package com.garvira.bluetoothsdk

/**
 * Tells a developer running an old Garvira Bluetooth SDK to update, by building
 * a banner for the log.
 *
 * The server does the comparing; this only formats its verdict.
 */
object BluetoothSdkUpdateNotice {
    const val STATUS_UPDATE_AVAILABLE = "update_available"
    const val STATUS_UNSUPPORTED = "unsupported"

    private const val RULE = "=================================================================="

    /**
     * Formatted banner, or null when no notice should be shown.
     *
     * Only an "unsupported" result, or an "update_available" result that names
     * a target release, produces a banner.
     */
    fun banner(
        installedVersion: String,
        result: BluetoothSdkUpdateCheckResult,
        surface: String,
    ): String? {
        val latest = result.latestVersion
        val headline: String
        when (result.status) {
            // Produces a banner even without latestVersion, which then shows as "unknown".
            STATUS_UNSUPPORTED -> headline = "GARVIRA BLUETOOTH SDK $installedVersion IS NO LONGER SUPPORTED"

            STATUS_UPDATE_AVAILABLE -> {
                // An update with no named target is not actionable.
                if (latest == null) return null
                headline = "GARVIRA BLUETOOTH SDK UPDATE AVAILABLE"
            }

            else -> {
                // Any other status, including an empty one, produces no banner.
                return null
            }
        }

        return buildString {
            appendLine(RULE)
            appendLine("  $headline")
            appendLine("  Installed: $installedVersion    Latest: ${latest ?: "unknown"}")
            appendLine("  Update:    ${updateLine(surface, latest)}")
            // The known-issues line appears only for unsupported versions.
            if (result.status == STATUS_UNSUPPORTED) {
                appendLine("  This version has known issues that are fixed in newer releases.")
            }
            appendLine("  Running an old SDK is the most common cause of glasses issues.")
            // No trailing newline after the closing rule.
            append(RULE)
        }
    }

    /** The per-surface update instruction; anything other than React Native or iOS gets the Gradle coordinate. */
    private fun updateLine(
        surface: String,
        version: String?,
    ): String =
        when {
            // Exact, case-sensitive match; any other spelling gets the Gradle coordinate.
            surface == "react_native" -> {
                "bun add @garvira/bluetooth-sdk@${version ?: "latest"}"
            }

            surface == "ios" -> {
                "the GarviraBluetoothSDK Swift package at ${version ?: "its latest release"}"
            }

            else -> {
                "com.mentraglass:bluetooth-sdk:${version ?: "<latest release>"}"
            }
        }
}
