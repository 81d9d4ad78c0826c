package com.garvira.bluetoothsdk

import java.util.concurrent.ConcurrentHashMap

/** The SDK's current state of the glasses, by category and key. */
object DeviceStore {
    private val categories = ConcurrentHashMap<String, MutableMap<String, Any?>>()

    fun get(category: String, key: String): Any? = categories[category]?.get(key)

    fun apply(category: String, key: String, value: Any?) {
        categories.getOrPut(category) { ConcurrentHashMap() }.let {
            if (value == null) it.remove(key) else it[key] = value
        }
    }

    /** A copy of every category, for [DeviceManager.sendCurrentState]. */
    fun snapshot(): Map<String, Map<String, Any?>> = categories.mapValues { it.value.toMap() }
}
