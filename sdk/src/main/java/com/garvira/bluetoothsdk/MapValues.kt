package com.garvira.bluetoothsdk

/** Non-string values give null. */
internal fun Map<String, Any?>.stringValue(key: String): String? = this[key] as? String

/** Any Number is read as Int; other values give null. */
internal fun Map<String, Any?>.numberValue(key: String): Int? = (this[key] as? Number)?.toInt()

internal fun Map<String, Any?>.boolValue(key: String): Boolean? = this[key] as? Boolean
