package com.garvira.bluetoothsdk

enum class PhotoSize(val value: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    MAX("max"),
    ;

    companion object {
        /** Maps the older size names onto today's; a missing value means [MEDIUM]. */
        @JvmStatic
        fun normalizeLegacy(value: String?): String =
            when (val v = value?.trim()?.lowercase()) {
                null, "" -> MEDIUM.value
                "small" -> LOW.value
                "large" -> HIGH.value
                "full" -> MAX.value
                else -> v
            }
    }
}
