/*
 * Wraps a raw crash event map and reads typed fields from it on each access, falling back to empty
 * values when a key yields nothing.
 */
package com.garvira.bluetoothsdk

data class BesCrashDetectedEvent(
    val values: Map<String, Any?>
) {
    val incidentKey: String
        get() = values.stringValue("incidentKey") ?: ""

    val reason: String
        get() = values.stringValue("reason") ?: ""

    val state: String
        get() = values.stringValue("state") ?: ""

    /**
     * An empty id counts as absent, so toEventMap writes null under "reportId".
     */
    val reportId: String?
        get() = values.stringValue("reportId")?.takeIf { it.isNotEmpty() }

    val summary: Map<String, Any?>
        get() = values["summary"] as? Map<String, Any?> ?: emptyMap()

    fun toEventMap(): Map<String, Any?> = values + ("reportId" to reportId)
}
