package com.garvira.bluetoothsdk.sgcs

/**
 * Dashboard menu protobuf encoding.
 *
 * Index 0 = branding header (appId=4), indices 1+ = apps.
 * Empty slots use placeholder IDs.
 */
internal object MenuProto {

    const val MAX_NAME_LENGTH = 15
    const val MIN_MENU_SIZE = 5
    const val MAX_MENU_SIZE = 10

    // Placeholder app IDs for empty menu slots
    val PLACEHOLDER_APP_IDS = listOf(10535, 10536, 10537, 10538, 10539)

    data class MenuItem(
        val packageName: String,
        val name: String,
        val running: Boolean,
    )

    /**
     * Compose the full menu update and return wire bytes + appId-to-packageName map.
     */
    fun sendMenuInfo(magicRandom: Int, items: List<MenuItem>): Pair<ByteArray, Map<Int, String>> {
        data class WireItem(val displayName: String?, val appId: Int, val isBuiltIn: Boolean)

        val appIdToPackage = mutableMapOf<Int, String>()
        val menuItems = mutableListOf<WireItem>()

        // Index 0: branding header
        menuItems.add(WireItem(null, 4, isBuiltIn = true))

        // Indices 1-9: apps only (max 9), header + 9 = 10 = MAX_MENU_SIZE
        for (item in items.take(MAX_MENU_SIZE - 1)) {
            val appId = packageNameToAppId(item.packageName)
            /**
             * If two packages share an appId, the later one wins in the map, while both items are
             * still sent.
             */
            appIdToPackage[appId] = item.packageName
            /**
             * The name is cut to 15 characters before the two-character prefix, so labels are at
             * most 17 characters.
             */
            val name = if (item.name.length > MAX_NAME_LENGTH) item.name.take(MAX_NAME_LENGTH) else item.name
            val displayName = (if (item.running) "● " else "  ") + name
            menuItems.add(WireItem(displayName, appId, isBuiltIn = false))
        }

        // Pad up to MIN_MENU_SIZE with placeholders
        val nextIdx = menuItems.size
        // Slot 0 is the header, so slot i takes placeholder i-1. For example, two items give slots
        // 3 and 4 IDs 10537 and 10538.
        for (i in nextIdx until MIN_MENU_SIZE) {
            // Slot i uses PLACEHOLDER_APP_IDS[i - 1]
            val placeholderId = PLACEHOLDER_APP_IDS[i - 1]
            menuItems.add(WireItem("  ---", placeholderId, isBuiltIn = false))
        }

        // Build menu info message
        val menuInfo = ProtobufWriter()
        // The count includes the header and placeholders.
        menuInfo.writeInt32Field(1, menuItems.size) // items_size

        for (item in menuItems) {
            val menuItem = ProtobufWriter()
            if (item.isBuiltIn) {
                menuItem.writeInt32Field(1, 0) // item type: built-in
                menuItem.writeInt32Field(4, item.appId)
            } else {
                menuItem.writeInt32Field(1, 1) // item type: custom
                menuItem.writeInt32Field(2, 1)
                menuItem.writeStringField(3, item.displayName ?: "")
                menuItem.writeInt32Field(4, item.appId)
            }
            menuInfo.writeMessageField(2, menuItem.toByteArray()) // repeated items
        }

        val result = ProtobufWriter()
        result.writeInt32Field(1, 0)
        result.writeInt32Field(2, magicRandom) // magic_random
        result.writeMessageField(3, menuInfo.toByteArray())

        return Pair(result.toByteArray(), appIdToPackage)
    }

    /** Map package name to a stable app_id via a 31-multiplier string hash. */
    fun packageNameToAppId(packageName: String): Int {
        var hash = 0
        // Computes hash * 31 + c, wrapping on Int overflow. For example, "ab" gives 3105, and 3105
        // % 506 = 69, so the appId is 10098.
        for (c in packageName) hash = (hash shl 5) - hash + c.code
        return (Math.abs(hash) % 506) + 10029
    }
}
