/*
 * Builds dashboard text: a fixed status header, then a blank line and the content, if any.
 */
package com.garvira.bluetoothsdk

internal object DashboardContentFormatter {
    const val STATUS_HEADER = "\$TIME12\$ \$DATE\$ \$GBATT\$"

    fun template(content: String): String {
        if (content.isEmpty()) return STATUS_HEADER
        return "$STATUS_HEADER\n\n$content"
    }
}
