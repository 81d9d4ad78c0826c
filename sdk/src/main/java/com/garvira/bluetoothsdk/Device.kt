package com.garvira.bluetoothsdk

/**
 * A single device reported by a [ScanCallback].
 *
 * @property model Canonical model enum.
 * @property name Advertised BLE name.
 * @property address Bluetooth MAC address, when known.
 * @property projectName Product/enclosure name when available.
 * @property rssi Signal strength in dBm.
 * @property id Identifier; defaults to the non-blank [address], else `deviceType:name`.
 */
data class Device(
    val model: DeviceModel,
    val name: String,
    val address: String? = null,
    val projectName: String? = null,
    val rssi: Int? = null,
    val id: String = address?.takeIf { it.isNotBlank() } ?: "${model.deviceType}:$name",
    val pairingMode: Boolean? = null,
    val pairingCode: String? = null,
    val securePairingCapable: Boolean? = null,
) {
    // Blank address, projectName and pairingCode are left out, so fromMap reads them back as null.
    internal fun toMap(): Map<String, Any> = buildMap {
        this["id"] = id
        this["model"] = model.deviceType
        this["name"] = name
        address?.takeIf { it.isNotBlank() }?.let { this["address"] = it }
        projectName?.takeIf { it.isNotBlank() }?.let { this["projectName"] = it }
        rssi?.let { this["rssi"] = it }
        pairingMode?.let { this["pairingMode"] = it }
        pairingCode?.takeIf { it.isNotBlank() }?.let { this["pairingCode"] = it }
        securePairingCapable?.let { this["securePairingCapable"] = it }
    }

    companion object {
        /**
         * Returns null without a model or name; an unknown model label becomes GARVIRA_LIVE.
         */
        internal fun fromMap(values: Map<String, Any?>): Device? {
            val model = values.stringValue("model") ?: return null
            val name = values.stringValue("name") ?: return null
            val address = values.stringValue("address")?.takeIf { it.isNotBlank() }
            val projectName = values.stringValue("projectName")?.takeIf { it.isNotBlank() }
            val rssi = values.numberValue("rssi")
            // The fallback uses the raw model string, so "Vuzix Z100" and "A1" give "Vuzix
            // Z100:A1", matching the constructor default for known models.
            val id = values.stringValue("id")?.takeIf { it.isNotBlank() }
                ?: address
                ?: "$model:$name"
            val pairingMode = values.boolValue("pairingMode")
            val pairingCode = values.stringValue("pairingCode")?.takeIf { it.isNotBlank() }
            val securePairingCapable = values.boolValue("securePairingCapable")

            return Device(
                model = DeviceModel.fromDeviceType(model),
                name = name,
                address = address,
                projectName = projectName,
                rssi = rssi,
                id = id,
                pairingMode = pairingMode,
                pairingCode = pairingCode,
                securePairingCapable = securePairingCapable,
            )
        }
    }
}
