/*
 * Maps a button photo size string to an enum entry by passing it through PhotoSize's legacy
 * normalizer, then matching the result against each entry's value.
 */
package com.garvira.bluetoothsdk

import kotlin.jvm.JvmStatic

enum class ButtonPhotoSize(val value: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    MAX("max"),

    ;

    companion object {
        @JvmStatic
        fun normalizeLegacy(value: String?): String {
            return PhotoSize.normalizeLegacy(value)
        }

        /** Unknown values fall back to [MEDIUM]. */
        @JvmStatic
        fun fromValue(value: String?): ButtonPhotoSize {
            val normalized = normalizeLegacy(value)
            // The match is exact and case-sensitive on the normalized string.
            return entries.firstOrNull { it.value == normalized } ?: MEDIUM
        }
    }
}
